package com.ixvono.device.data.api

import kotlinx.serialization.Serializable

/**
 * ActivateResult — 激活响应。
 *
 * 所有字段均有默认值,缺失时按默认值解析。
 */
@Serializable
data class ActivateResult(
    val apiKey: String? = null,
    val keyAssigned: Boolean = false,
    /** 是否获得授权。 */
    val granted: Boolean = false,
)
