package com.ixvono.device.service

import com.ixvono.device.protocol.esp32.Esp32Response
import kotlinx.coroutines.flow.first

/**
 * 监听 responses,等第一条 ok 为 true 的 [Esp32Response.ApReady]。
 */
internal class ApReadyResponseAwaiter(
    private val orchestrator: Esp32SyncOrchestrator,
) {
    /**
     * ApReady with ok false is skipped, so waiting continues until success.
     */
    suspend fun run(): Esp32Response =
        orchestrator.esp32Ble.responses.first { it is Esp32Response.ApReady && it.ok }
}
