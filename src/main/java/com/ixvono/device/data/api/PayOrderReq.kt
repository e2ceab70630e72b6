package com.ixvono.device.data.api

import kotlinx.serialization.Serializable

/**
 * 支付订单请求
 */
@Serializable
data class PayOrderReq(
    val pointsToUse: Int? = null,
)
