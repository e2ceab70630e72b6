/*
 * Serializable wrapper holding one optional review, which decodes to null when the field is
 * absent.
 */
package com.ixvono.device.data.api

import kotlinx.serialization.Serializable

@Serializable
data class ReviewResult(
    val review: AgentReview? = null
)
