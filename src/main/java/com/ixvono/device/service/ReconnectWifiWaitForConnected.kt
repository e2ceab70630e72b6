package com.ixvono.device.service

import com.ixvono.device.device.ble.BleManager
import kotlinx.coroutines.flow.first

/**
 * 监听 state flow,等到 [BleManager.State.CONNECTED]。
 */
internal class ReconnectWifiWaitForConnected(
    private val orchestrator: Esp32SyncOrchestrator,
) {
    /**
     * Suspends until CONNECTED is emitted; first throws if the flow ends earlier.
     */
    suspend fun run(): BleManager.State =
        orchestrator.esp32Ble.state.first { it == BleManager.State.CONNECTED }
}
