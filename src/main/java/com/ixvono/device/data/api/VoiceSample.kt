/*
 * Serializable voice sample record; every field defaults to null, so keys missing from the input
 * still decode.
 */
package com.ixvono.device.data.api

import kotlinx.serialization.Serializable

@Serializable
data class VoiceSample(
    val id: Long? = null,
    val source: String? = null,
    val durationSec: Double? = null,
    val status: String? = null,
    val createdAt: String? = null,
)
