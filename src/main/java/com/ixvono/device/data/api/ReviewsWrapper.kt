/*
 * Serializable bundle of rating statistics, a review list that defaults to empty, and a separate
 * optional myReview.
 */
package com.ixvono.device.data.api

import kotlinx.serialization.Serializable

@Serializable
data class ReviewsWrapper(
    val averageRating: Double? = null,
    val ratingCount: Int? = null,
    val reviews: List<AgentReview> = emptyList(),
    val myReview: AgentReview? = null
)
