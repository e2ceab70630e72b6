package com.ixvono.device.data.api

import kotlinx.serialization.Serializable

/**
 * 下单结果
 */
@Serializable
data class OrderResult(
    val order: Order? = null,
    val subscriptions: List<Subscription>? = null,
    val agentOwnership: AgentOwnership? = null,
)
