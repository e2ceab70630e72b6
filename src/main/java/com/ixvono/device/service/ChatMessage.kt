package com.ixvono.device.service

import kotlinx.serialization.Serializable

/** 一条对话消息（role 为 system / user / assistant）。 */
@Serializable
data class ChatMessage(val role: String, val content: String)
