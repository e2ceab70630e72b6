/*
 * Holds one serializable points transaction; every field defaults to null, so keys missing from
 * the input still decode.
 */
package com.ixvono.device.data.api

import kotlinx.serialization.Serializable

@Serializable
data class PointTransaction(
    val id: Long? = null,
    val amount: Int? = null,
    val type: String? = null,
    val refId: Long? = null,
    val createdAt: String? = null,
)
