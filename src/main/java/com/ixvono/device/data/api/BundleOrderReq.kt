/*
 * Serializable body for a bundle order: two product codes, a period, optional points.
 */
package com.ixvono.device.data.api

import kotlinx.serialization.Serializable

@Serializable
data class BundleOrderReq(
    val modelProductCode: String,
    val hostProductCode: String,
    val period: String,
    val pointsToUse: Int? = null,
)
