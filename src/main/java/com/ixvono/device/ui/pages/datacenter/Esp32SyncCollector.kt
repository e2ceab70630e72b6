package com.ixvono.device.ui.pages.datacenter

import com.ixvono.device.service.Esp32SyncOrchestrator
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

/** ESP32同步状态转发 */
private class Esp32SyncCollector(
    private val viewModel: DataCenterViewModel,
) : FlowCollector<Esp32SyncOrchestrator.SyncState> {
    override suspend fun emit(s: Esp32SyncOrchestrator.SyncState) {
        // Only IDLE, COMPLETE and ERROR count as not syncing; progress and message are copied in
        // every phase.
        viewModel._uiState.update { cur ->
            cur.copy(
                esp32Syncing = s.phase != Esp32SyncOrchestrator.Phase.IDLE && s.phase != Esp32SyncOrchestrator.Phase.COMPLETE && s.phase != Esp32SyncOrchestrator.Phase.ERROR,
                syncProgress = s.progress, syncMsg = s.message,
            )
        }
        // Lists reload on TRANSCRIBING as well as COMPLETE; the cache is cleared before loadTab.
        if (s.phase == Esp32SyncOrchestrator.Phase.COMPLETE || s.phase == Esp32SyncOrchestrator.Phase.TRANSCRIBING) {
            viewModel.cache.clear(); viewModel.loadTab(); viewModel.updateCounts(); viewModel.updateUnsyncedHint()
        }
    }
}
