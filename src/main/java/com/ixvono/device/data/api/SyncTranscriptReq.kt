package com.ixvono.device.data.api

import kotlinx.serialization.Serializable

/** 转写同步请求 */
@Serializable
data class SyncTranscriptReq(
    val fileName: String,
    val text: String,
    val recordedAt: Long,
    val durationSec: Int? = null,
)
