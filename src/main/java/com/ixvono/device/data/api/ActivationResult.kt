package com.ixvono.device.data.api

import kotlinx.serialization.Serializable

/** 设备激活结果 */
@Serializable
data class ActivationResult(
    val alreadyActivated: Boolean = false,
    val orderId: Long? = null,
    val orderNo: String? = null,
)
