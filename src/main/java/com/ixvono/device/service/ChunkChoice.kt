package com.ixvono.device.service

import kotlinx.serialization.Serializable

/**
 * One choice of a streamed [ChatCompletionChunk]: the text added by this chunk, and the reason the
 * reply ended on its last chunk.
 */
@Serializable
data class ChunkChoice(
    val delta: ChunkDelta? = null,
    val finish_reason: String? = null,
)

@Serializable
data class ChunkDelta(
    val content: String? = null,
)
