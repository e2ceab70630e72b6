/*
 * Serializable step record whose fields all default to null, so any may be absent when decoded.
 */
package com.ixvono.device.data.api

import kotlinx.serialization.Serializable

@Serializable
data class ProgressStep(val key: String? = null, val label: String? = null, val status: String? = null)
