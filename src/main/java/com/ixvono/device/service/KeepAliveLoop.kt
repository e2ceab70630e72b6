package com.ixvono.device.service

import kotlin.jvm.internal.Ref
import kotlinx.coroutines.delay

internal class KeepAliveLoop(
    private val keepAlive: Ref.BooleanRef,
    private val orchestrator: Esp32SyncOrchestrator,
) {
    /**
     * 先等 3 秒,然后每 3 秒探一次。把 [keepAlive] 设为 false 就退出。
     */
    suspend fun run() {
        // A cleared flag returns at once, without the first delay.
        if (!keepAlive.element) return
        delay(3000L)
        while (true) {
            if (keepAlive.element) {
                orchestrator.syncManager.probeStatus("192.168.4.1", 80)
            }
            // Rechecked after probing, so no extra 3 s wait.
            if (!keepAlive.element) break
            delay(3000L)
        }
    }
}
