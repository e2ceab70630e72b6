package com.ixvono.device.data.api

import kotlinx.serialization.Serializable

/** 云端转写记录 */
@Serializable
data class TranscriptDto(
    val fileName: String? = null,
    val text: String? = null,
    val recordedAt: Long? = null,
    val durationSec: Int? = null,
)
