package com.ixvono.device.ui.pages.datacenter

import com.ixvono.device.device.ble.BleManager
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

/** 眼镜连接 → 探测 + 激活查询 */
private class GlassConnectionCollector(
    private val viewModel: DataCenterViewModel,
) : FlowCollector<com.ixvono.device.device.ble.BleManager.State> {
    override suspend fun emit(st: com.ixvono.device.device.ble.BleManager.State) {
        viewModel._uiState.update { it.copy(
            glassConnected = st == BleManager.State.CONNECTED,
            glassConnecting = st == BleManager.State.CONNECTING || st == BleManager.State.SCANNING || st == BleManager.State.DISCOVERING,
        ) }
        // Either link connecting refreshes activation, so it can run twice. Unlike ESP32,
        // disconnect leaves glassDeviceTotal unchanged.
        if (st == BleManager.State.CONNECTED) { viewModel.probeGlassFileStats(); viewModel.refreshActivation() }
    }
}
