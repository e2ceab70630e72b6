package com.ixvono.device.service

import kotlinx.serialization.Serializable

/**
 * Chat Completion 流式响应中的一个数据块.
 */
@Serializable
data class ChatCompletionChunk(
    val choices: List<ChunkChoice> = emptyList(),
)
