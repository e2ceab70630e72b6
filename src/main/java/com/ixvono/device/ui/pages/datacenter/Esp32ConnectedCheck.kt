package com.ixvono.device.ui.pages.datacenter

import com.ixvono.device.device.ble.BleManager

/**
 * True only for CONNECTED; any transitional or disconnected state gives false.
 */
private class Esp32ConnectedCheck : suspend (com.ixvono.device.device.ble.BleManager.State) -> Boolean {
    override suspend fun invoke(state: com.ixvono.device.device.ble.BleManager.State) = state == BleManager.State.CONNECTED
}
