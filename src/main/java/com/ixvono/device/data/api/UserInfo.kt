/*
 * Describes a user's account record for kotlinx.serialization, with every field nullable.
 */
package com.ixvono.device.data.api

import kotlinx.serialization.Serializable

/**
 * Null defaults let decoding succeed when the input omits any field.
 */
@Serializable
data class UserInfo(
    val id: Long? = null,
    val phone: String? = null,
    val nickname: String? = null,
    val username: String? = null,
    val avatar: String? = null,
    val status: Int? = null,
    val lastLoginAt: String? = null,
    val points: Int? = null
)
