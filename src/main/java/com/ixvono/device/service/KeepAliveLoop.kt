/*
 * Probes status at the orchestrator's fixed address and port every 3 seconds until a shared flag,
 * which another owner may clear at any time, turns false.
 */
package com.ixvono.device.service

import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.delay

internal class KeepAliveLoop(
    private val keepAlive: AtomicBoolean,
    private val orchestrator: Esp32SyncOrchestrator,
) {
    /**
     * 先等 3 秒,然后每 3 秒探一次。把 [keepAlive] 设为 false 就退出。
     */
    suspend fun run() {
        if (!keepAlive.get()) return
        delay(3000L)
        while (true) {
            // Rechecked after each delay, so clearing the flag mid-wait skips the probe.
            if (keepAlive.get()) {
                orchestrator.syncManager.probeStatus(Esp32SyncOrchestrator.AP_IP, Esp32SyncOrchestrator.AP_PORT)
            }
            // Checked after the probe, so the loop exits without another 3-second wait.
            if (!keepAlive.get()) break
            delay(3000L)
        }
    }
}
