package com.ixvono.device.data.api

import kotlinx.serialization.Serializable

/** 智能体评价 */
@Serializable
data class AgentReview(
    val id: Long? = null,
    val rating: Int? = null,
    val content: String? = null,
    val createdAt: String? = null,
)
