package com.ixvono.device.ui.pages.datacenter

import com.ixvono.device.service.GlassSyncOrchestrator
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

/** 眼镜同步状态 */
private class GlassSyncCollector(
    private val viewModel: DataCenterViewModel,
) : FlowCollector<GlassSyncOrchestrator.SyncState> {
    override suspend fun emit(s: GlassSyncOrchestrator.SyncState) {
        val isSyncing = s.phase != GlassSyncOrchestrator.Phase.IDLE && s.phase != GlassSyncOrchestrator.Phase.COMPLETE && s.phase != GlassSyncOrchestrator.Phase.ERROR
        // Outside syncing phases, the shared syncProgress and syncMsg keep their values, so ESP32
        // sync text is not overwritten. A negative deviceFileCount keeps the last total.
        viewModel._uiState.update { cur ->
            cur.copy(
                glassSyncing = isSyncing,
                syncProgress = if (isSyncing) s.progress else cur.syncProgress,
                syncMsg = if (isSyncing) s.message else cur.syncMsg,
                glassDeviceTotal = if (s.deviceFileCount >= 0) s.deviceFileCount else cur.glassDeviceTotal,
            )
        }
        // Unlike ESP32, only COMPLETE reloads the lists.
        if (s.phase == GlassSyncOrchestrator.Phase.COMPLETE) {
            viewModel.cache.clear(); viewModel.loadTab(); viewModel.updateCounts(); viewModel.updateUnsyncedHint()
        }
    }
}
