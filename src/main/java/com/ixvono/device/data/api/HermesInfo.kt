package com.ixvono.device.data.api

import kotlinx.serialization.Serializable

/** 云主机信息 */
@Serializable
data class HermesInfo(val status: String? = null, val host: String? = null)
