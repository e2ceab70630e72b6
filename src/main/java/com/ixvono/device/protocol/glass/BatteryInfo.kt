package com.ixvono.device.protocol.glass

/** Battery state the glasses report. */
data class BatteryInfo(val level: Int, val charging: Boolean)
