package com.ixvono.device.data.api

import kotlinx.serialization.Serializable

/** 设备激活状态 */
@Serializable
data class ActivationStatus(val activated: Boolean? = null)
