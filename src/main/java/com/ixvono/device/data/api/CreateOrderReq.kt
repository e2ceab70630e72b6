package com.ixvono.device.data.api

import kotlinx.serialization.Serializable

/** 下单请求：商品或智能体，增量按月 */
@Serializable
data class CreateOrderReq(
    val productCode: String? = null,
    val agentCode: String? = null,
    val months: Int? = null,
)
