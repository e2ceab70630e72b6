package com.ixvono.device.data.api

import kotlinx.serialization.Serializable

/** 智能体 */
@Serializable
data class Agent(
    val code: String,
    val name: String? = null,
    val description: String? = null,
    val icon: String? = null,
    val priceYuan: String? = null,
    val owned: Boolean = false,
    val pricingLabel: String? = null,
    val ownership: AgentOwnership? = null,
    val rating: Double? = null,
    val ratingCount: Int? = null,
)
