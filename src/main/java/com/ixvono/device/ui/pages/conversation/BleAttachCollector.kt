package com.ixvono.device.ui.pages.conversation

import com.ixvono.device.device.ble.BleManager
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

/**
 * BLE 连接状态收集器（访问 ConversationViewModel 的 _uiState）。
 */
internal class BleAttachCollector(
    private val viewModel: ConversationViewModel
) : FlowCollector<BleManager.State> {

    override suspend fun emit(value: BleManager.State) {
        val bleActive = value == BleManager.State.CONNECTED
        // Reads the same BLE state as the activation collector, but writes glassConnected.
        viewModel._uiState.update { it.copy(glassConnected = bleActive) }
        if (bleActive) {
            // Runs again on every reconnect.
            viewModel.attachGlassAi()
        }
    }
}
