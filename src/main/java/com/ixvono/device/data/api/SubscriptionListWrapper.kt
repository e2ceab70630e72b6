package com.ixvono.device.data.api

import kotlinx.serialization.Serializable

/** 订阅列表包装 */
@Serializable
data class SubscriptionListWrapper(val subscriptions: List<Subscription> = emptyList())
