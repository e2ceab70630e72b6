package com.ixvono.device.data.api

import kotlinx.serialization.Serializable

/** 后端语音转写结果 */
@Serializable
data class AsrResult(val text: String? = null)
