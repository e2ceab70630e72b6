package com.ixvono.device.service

import kotlinx.serialization.Serializable

/**
 * One chat message in the OpenAI-compatible form: role is "system", "user" or "assistant".
 */
@Serializable
data class ChatMessage(
    val role: String,
    val content: String,
)
