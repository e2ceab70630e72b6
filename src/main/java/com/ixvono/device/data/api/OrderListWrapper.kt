package com.ixvono.device.data.api

import kotlinx.serialization.Serializable

/** 订单列表包装 */
@Serializable
data class OrderListWrapper(val orders: List<Order>? = null)
