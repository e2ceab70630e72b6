package com.ixvono.device.data.api

import kotlinx.serialization.Serializable

/**
 * ActivateReq — 设备激活请求体。
 */
@Serializable
data class ActivateReq(
    val deviceId: String,
    val activationCode: String,
    /**
     * 平台标识,可不传。
     */
    val deviceType: String? = null,
)
