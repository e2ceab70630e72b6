package com.ixvono.device.ui.pages.datacenter

import com.ixvono.device.device.ble.BleManager

/** 两端设备均已连接 */
private class BothConnectedCheck : suspend (com.ixvono.device.device.ble.BleManager.State, com.ixvono.device.device.ble.BleManager.State) -> Boolean {
    /**
     * True only when both links are CONNECTED; a transitional state on either side counts as not
     * connected.
     */
    override suspend fun invoke(esp32State: com.ixvono.device.device.ble.BleManager.State, glassState: com.ixvono.device.device.ble.BleManager.State) = esp32State == BleManager.State.CONNECTED && glassState == BleManager.State.CONNECTED
}
