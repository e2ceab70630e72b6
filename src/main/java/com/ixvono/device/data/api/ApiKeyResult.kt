package com.ixvono.device.data.api

import kotlinx.serialization.Serializable

/** API Key */
@Serializable
data class ApiKeyResult(val apiKey: String? = null)
