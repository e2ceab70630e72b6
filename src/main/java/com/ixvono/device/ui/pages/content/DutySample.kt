package com.ixvono.device.ui.pages.content

/** 单次 duty 采样点 */
data class DutySample(
    val duty: Double,
    val t: Long = System.currentTimeMillis(),
)
