package com.ixvono.device.device.ble

import java.util.UUID

/** GATT layout of the recording pendant: one service, TX notifies the app, the app writes RX. */
object Esp32BleUuids {
    val SERVICE: UUID = UUID.fromString("6e400001-b5a3-f393-e0a9-e50e24dcca9e")
    val RX: UUID = UUID.fromString("6e400002-b5a3-f393-e0a9-e50e24dcca9e")
    val TX: UUID = UUID.fromString("6e400003-b5a3-f393-e0a9-e50e24dcca9e")
}
