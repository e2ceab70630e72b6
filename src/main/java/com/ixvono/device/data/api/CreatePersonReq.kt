package com.ixvono.device.data.api

import kotlinx.serialization.Serializable

/** 新建/修改联系人请求 */
@Serializable
data class CreatePersonReq(
    val name: String? = null,
    val realName: String? = null,
    val relation: String? = null,
    val relationLabel: String? = null,
    val gender: String? = null,
    val avatarColor: String? = null,
    val birthday: String? = null,
    val phone: String? = null,
    val occupation: String? = null,
    val workplace: String? = null,
    val address: String? = null,
    val notes: String? = null,
)
