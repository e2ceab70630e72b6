package com.ixvono.device.ui.pages.datacenter

import com.ixvono.device.device.ble.BleManager

/**
 * Only CONNECTED passes; scanning, connecting or discovering states all give false.
 */
private class GlassConnectedCheck : suspend (com.ixvono.device.device.ble.BleManager.State) -> Boolean {
    override suspend fun invoke(state: com.ixvono.device.device.ble.BleManager.State) = state == BleManager.State.CONNECTED
}
