package com.ixvono.device.ui.pages.datacenter

import com.ixvono.device.device.ble.BleManager
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

/** ESP32连接 → 探测文件 + 激活查询。断开→重置设备文件总数 */
private class Esp32ConnectionCollector(
    private val viewModel: DataCenterViewModel,
) : FlowCollector<com.ixvono.device.device.ble.BleManager.State> {
    override suspend fun emit(st: com.ixvono.device.device.ble.BleManager.State) {
        // SCANNING and DISCOVERING also count as connecting, so progress shows through the whole
        // handshake.
        viewModel._uiState.update { it.copy(
            esp32Connected = st == BleManager.State.CONNECTED,
            esp32Connecting = st == BleManager.State.CONNECTING || st == BleManager.State.SCANNING || st == BleManager.State.DISCOVERING,
        ) }
        if (st == BleManager.State.CONNECTED) { viewModel.probeFileStats(); viewModel.refreshActivation() }
        // -1 resets the device file total to unset; the next CONNECTED probes it again.
        if (st == BleManager.State.DISCONNECTED) viewModel.espDeviceTotal = -1
    }
}
