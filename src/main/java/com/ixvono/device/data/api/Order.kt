/*
 * Holds one order as decoded by kotlinx.serialization, with nested product, subscription and agent
 * ownership data; every field defaults to null, so keys missing from the input decode as null.
 */
package com.ixvono.device.data.api

import kotlinx.serialization.Serializable

/**
 * Amounts come both as integer cents and as yuan strings, and timestamps stay as plain strings for
 * callers to parse.
 */
@Serializable
data class Order(
    val id: Long? = null,
    val orderNo: String? = null,
    val orderName: String? = null,
    val productId: Long? = null,
    val product: Product? = null,
    val agentId: Long? = null,
    val amountCents: Int? = null,
    val amountYuan: String? = null,
    val pointsUsed: Int? = null,
    val pointsDiscountCents: Int? = null,
    val pointsDiscountYuan: String? = null,
    val periodDays: Int? = null,
    val calendarMonths: Int? = null,
    val status: String? = null,
    val paidAt: String? = null,
    val expiresAt: String? = null,
    val createdAt: String? = null,
    val qrCode: String? = null,
    val subscription: Subscription? = null,
    val agentOwnership: AgentOwnership? = null
)
