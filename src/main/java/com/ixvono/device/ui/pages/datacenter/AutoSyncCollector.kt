package com.ixvono.device.ui.pages.datacenter

import com.ixvono.device.service.AppLogger
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.FlowCollector

/** 全部连接后按需触发每日自动同步（仅一次） */
private class AutoSyncCollector(
    private val viewModel: DataCenterViewModel,
) : FlowCollector<Boolean> {
    override suspend fun emit(allConnected: Boolean) {
        if (!allConnected || viewModel.autoSyncTriggered) return
        if (viewModel.shouldAutoSync()) {
            // Marked before the 3000 ms delay, so no later true emission can start this daily sync
            // again.
            viewModel.autoSyncTriggered = true
            delay(3000)
            AppLogger.i("DataCenter", "每日自动同步触发")
            viewModel.triggerSync()
        }
    }
}
