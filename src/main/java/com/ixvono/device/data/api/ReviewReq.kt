/*
 * Serializable review payload with a required integer rating, unchecked for range, and optional
 * content.
 */
package com.ixvono.device.data.api

import kotlinx.serialization.Serializable

@Serializable
data class ReviewReq(val rating: Int, val content: String? = null)
