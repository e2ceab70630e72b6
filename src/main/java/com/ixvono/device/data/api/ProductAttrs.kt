package com.ixvono.device.data.api

import kotlinx.serialization.Serializable

/** 商品属性：tier 为 basic / pro */
@Serializable
data class ProductAttrs(val tier: String? = null, val tokens: String? = null)
