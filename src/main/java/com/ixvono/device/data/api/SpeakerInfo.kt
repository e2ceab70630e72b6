package com.ixvono.device.data.api

import kotlinx.serialization.Serializable

/** 声纹说话人 */
@Serializable
data class SpeakerInfo(val id: Long? = null, val name: String? = null)
