/*
 * Keeps the orders page state in one StateFlow. load replaces that state with the backend's order
 * list. pay marks an order as paying, works out a points deduction, submits the payment and then
 * reloads. Errors are caught and only clear the loading flag or the paying marker.
 */
package com.ixvono.device.ui.pages.orders

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.ixvono.device.IxvonoApp
import com.ixvono.device.data.api.Order
import com.ixvono.device.data.api.PayOrderReq
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

/**
 * 订单页 ViewModel。
 *
 * 提供订单列表加载 + 一键支付（积分抵扣）。
 *
 * 所有后端调用**静默降级**（异常返回空数组 / loading=false），确保 UI 不阻塞。
 */
class OrdersViewModel(app: Application) : AndroidViewModel(app) {

    data class UiState(
        val orders: List<Order> = emptyList(),
        val isLoading: Boolean = true,
        val payingId: Long? = null,
    )

    private val _state = MutableStateFlow(UiState())
    val s: StateFlow<UiState> = _state

    init { load() }

    fun load() {
        viewModelScope.launch {
            // Replacing the whole state empties the shown list while loading.
            _state.value = UiState(isLoading = true)
            try {
                val api = getApplication<IxvonoApp>().backendApi
                val resp = api.listOrders()
                val data = resp.data
                _state.value = UiState(
                    orders = data?.orders.orEmpty(),
                    isLoading = false,
                )
            } catch (_: Exception) {
                _state.value = UiState(isLoading = false)
            }
        }
    }

    /**
     * 一键支付 —— 取个人积分，按金额的 20% 折算可抵扣积分上限。
     */
    fun pay(order: Order) {
        viewModelScope.launch {
            _state.value = _state.value.copy(payingId = order.id)
            try {
                val api = getApplication<IxvonoApp>().backendApi
                // 取个人积分余额
                val balance = try {
                    api.getPoints().data?.balance ?: 0
                } catch (_: Exception) { 0 }
                // For example, an amountCents of 10000 gives 10000 * 0.2 / 10 = 200. A null amount
                // gives 0.
                val maxDeduct = ((order.amountCents ?: 0) * 0.2 / 10).toInt() // 20% 抵扣
                // A balance of 50 against a cap of 200 gives 50. Negative results clamp to 0, and
                // 0 sends null points.
                val deduct = minOf(balance, maxDeduct).coerceAtLeast(0)
                api.payOrder(
                    id = order.id?.toString() ?: "",
                    req = PayOrderReq(
                        pointsToUse = if (deduct > 0) deduct else null,
                    ),
                )
                // load builds a fresh UiState, which also resets payingId to null.
                load()  // 刷新订单列表
            } catch (_: Exception) {
                // On failure the current list stays and only the paying marker clears.
                _state.value = _state.value.copy(payingId = null)
            }
        }
    }
}
