package com.ixvono.device.data.api

import kotlinx.serialization.Serializable

/** 订单部署进度 */
@Serializable
data class OrderProgress(
    val status: String? = null,
    val steps: List<ProgressStep>? = null,
    val message: String? = null,
)
