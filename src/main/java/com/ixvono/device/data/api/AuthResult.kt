package com.ixvono.device.data.api

import kotlinx.serialization.Serializable

/** 登录/注册结果 */
@Serializable
data class AuthResult(val token: String, val user: UserInfo? = null)
