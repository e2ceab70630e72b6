/*
 * Serializable result; absent keys decode as wechatBound false and null strings.
 */
package com.ixvono.device.data.api

import kotlinx.serialization.Serializable

@Serializable
data class WechatQrResult(
    val wechatBound: Boolean = false,
    val wechatQrUrl: String? = null,
    val hostStatus: String? = null,
)
