/*
 * Serializable models of one streamed chat completion chunk; defaults let missing choices, delta,
 * content or finish_reason decode as empty or null.
 */
package com.ixvono.device.service

import kotlinx.serialization.Serializable

/**
 * Chat Completion 流式响应中的一个数据块.
 */
@Serializable
data class ChatCompletionChunk(
    val choices: List<ChunkChoice> = emptyList(),
)

/** 流式块中的一个候选：增量内容与结束原因。 */
@Serializable
data class ChunkChoice(
    val delta: ChunkDelta? = null,
    @kotlinx.serialization.SerialName("finish_reason") val finishReason: String? = null,
)

@Serializable
data class ChunkDelta(val content: String? = null)
