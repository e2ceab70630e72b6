package com.ixvono.device.data.api

import kotlinx.serialization.Serializable

/** 智能体列表包装 */
@Serializable
data class AgentListWrapper(val agents: List<Agent> = emptyList())
