package com.ixvono.device.data.api

import kotlinx.serialization.Serializable

/** Envelope of every backend answer: code 0 means success, 1004 an expired token. */
@Serializable
data class ApiResponse<T>(
    val code: Int = 0,
    val message: String? = null,
    val data: T? = null,
)
