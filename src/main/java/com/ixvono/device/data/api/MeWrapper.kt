package com.ixvono.device.data.api

import kotlinx.serialization.Serializable

/** auth/me 与 auth/profile 的结果 */
@Serializable
data class MeWrapper(val user: UserInfo? = null)
