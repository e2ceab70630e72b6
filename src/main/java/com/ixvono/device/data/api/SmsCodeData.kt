package com.ixvono.device.data.api

import kotlinx.serialization.Serializable

/** 短信验证码结果；devCode 仅在开发环境返回 */
@Serializable
data class SmsCodeData(val devCode: String? = null)
