package com.ixvono.device.ui.pages.conversation

import com.ixvono.device.device.ble.BleManager
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

/**
 * BLE 激活状态收集器（访问 ConversationViewModel 的 _uiState 和 tryActivateDevice）。
 */
internal class BleActivationCollector(
    private val viewModel: ConversationViewModel
) : FlowCollector<BleManager.State> {

    /**
     * Every state except CONNECTED, including transitional ones, sets bleConnected to false.
     */
    override suspend fun emit(value: BleManager.State) {
        val bleActive = value == BleManager.State.CONNECTED
        viewModel._uiState.update { it.copy(bleConnected = bleActive) }
        // Runs on every CONNECTED emission, so each reconnect retries activation.
        if (bleActive) {
            viewModel.tryActivateDevice()
        }
    }
}
