package com.ixvono.device.ui.pages.datacenter

import com.ixvono.device.service.AppLogger
import kotlinx.coroutines.flow.FlowCollector
import kotlin.jvm.internal.Ref

/** 网络从无到有 → 如果有待补查的激活状态 → 立即查 */
private class NetworkRestoreCollector(
    private val wasOnline: Ref.BooleanRef,
    private val viewModel: DataCenterViewModel,
) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        // Acts only on an offline-to-online edge with a refresh pending; the flag is cleared
        // first, so one edge refreshes once.
        if (value && !wasOnline.element && viewModel.pendingActivationRefresh) {
            viewModel.pendingActivationRefresh = false
            AppLogger.i("DataCenter", "网络恢复，补查激活状态")
            viewModel.refreshActivation()
        }
        wasOnline.element = value
    }
}
