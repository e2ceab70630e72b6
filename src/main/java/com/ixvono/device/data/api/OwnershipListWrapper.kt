package com.ixvono.device.data.api

import kotlinx.serialization.Serializable

/**
 * 所有权列表包装
 */
@Serializable
data class OwnershipListWrapper(
    val ownerships: List<AgentOwnership> = emptyList(),
)
