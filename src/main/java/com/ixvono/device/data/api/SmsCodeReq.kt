package com.ixvono.device.data.api

import kotlinx.serialization.Serializable

/** 短信验证码请求 */
@Serializable
data class SmsCodeReq(val phone: String, val purpose: String)
