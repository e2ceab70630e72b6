/*
 * Pairs a nullable balance with its transactions, which become an empty list rather than null when
 * absent.
 */
package com.ixvono.device.data.api

import kotlinx.serialization.Serializable

@Serializable
data class PointsSummary(
    val balance: Int? = null,
    val transactions: List<PointTransaction> = emptyList(),
)
