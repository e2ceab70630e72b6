package com.ixvono.device.data.api

import kotlinx.serialization.Serializable

/** 智能体所有权 */
@Serializable
data class AgentOwnership(
    val id: Long? = null,
    val agentCode: String? = null,
    val agent: Agent? = null,
    val deployStatus: String? = null,
    val remainingDays: Int? = null,
)
