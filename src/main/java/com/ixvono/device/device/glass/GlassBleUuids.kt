package com.ixvono.device.device.glass

import java.util.UUID

/** GATT layout of the glasses: AC55 frames notify on TX, the app writes RX, photo bytes notify on RAW. */
object GlassBleUuids {
    val SERVICE: UUID = UUID.fromString("0000ae00-0000-1000-8000-00805f9b34fb")
    val RX: UUID = UUID.fromString("0000ae01-0000-1000-8000-00805f9b34fb")
    val TX: UUID = UUID.fromString("0000ae02-0000-1000-8000-00805f9b34fb")
    val RAW: UUID = UUID.fromString("0000ae03-0000-1000-8000-00805f9b34fb")
}
