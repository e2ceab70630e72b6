package com.ixvono.device.ui.pages.datacenter

import com.ixvono.device.service.GlassSyncOrchestrator
import kotlinx.coroutines.flow.first

/**
 * Suspends until glass sync reaches a terminal phase; callers must inspect phase for ERROR.
 */
private suspend fun DataCenterViewModel.glassSyncState(): GlassSyncOrchestrator.SyncState =
    appCtx.glassSyncOrchestrator.state.first {
        it.phase == GlassSyncOrchestrator.Phase.COMPLETE || it.phase == GlassSyncOrchestrator.Phase.ERROR
    }
