package com.ixvono.device.service

import com.ixvono.device.protocol.esp32.Esp32Response
import kotlinx.coroutines.flow.first

/**
 * 监听 responses,等第一条 [predicate] 返回 true 的响应出来。
 */
internal class ResponseWaiter(
    private val orchestrator: Esp32SyncOrchestrator,
    private val predicate: (Esp32Response) -> Boolean,
) {
    /**
     * Suspends until a match; throws if the flow ends without one.
     */
    suspend fun run(): Esp32Response =
        orchestrator.esp32Ble.responses.first { predicate(it) }
}
