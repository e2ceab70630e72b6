package com.ixvono.device.data.api

import kotlinx.serialization.Serializable

/** 商品列表包装 */
@Serializable
data class ProductListWrapper(val products: List<Product> = emptyList())
