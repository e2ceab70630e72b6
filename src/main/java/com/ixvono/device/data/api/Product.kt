package com.ixvono.device.data.api

import kotlinx.serialization.Serializable

/** 商品：type 为 model_plan / cloud_host / cloud_disk / token_plan */
@Serializable
data class Product(
    val id: Long? = null,
    val code: String,
    val name: String? = null,
    val type: String? = null,
    val priceYuan: String? = null,
    val periodDays: Int? = null,
    val sort: Int? = null,
    val attrs: ProductAttrs? = null,
)
