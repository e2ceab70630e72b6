package com.ixvono.device.data.api

import kotlinx.serialization.Serializable

/** 订阅 */
@Serializable
data class Subscription(
    val id: Long? = null,
    val productId: Long? = null,
    val product: Product? = null,
    val status: String? = null,
    val remainingDays: Int? = null,
    val expiresAt: String? = null,
)
