package com.ixvono.device.data.api

import kotlinx.serialization.Serializable

/** 登录请求 */
@Serializable
data class LoginReq(val phone: String, val code: String)
