package com.ixvono.device.ui.pages.datacenter

import com.ixvono.device.service.Esp32SyncOrchestrator
import kotlinx.coroutines.flow.first

/**
 * Suspends until ESP32 sync reaches a terminal phase; callers must inspect phase for ERROR.
 */
private suspend fun DataCenterViewModel.esp32SyncState(): Esp32SyncOrchestrator.SyncState =
    appCtx.esp32SyncOrchestrator.state.first {
        it.phase == Esp32SyncOrchestrator.Phase.COMPLETE || it.phase == Esp32SyncOrchestrator.Phase.ERROR
    }
