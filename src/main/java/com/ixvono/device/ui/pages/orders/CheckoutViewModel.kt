/*
 * Drives a checkout screen that buys a model product and a host product together for one billing
 * period. init stores both codes and starts loading products and the point balance into one
 * UiState flow, from which the UI reads its prices and totals. selectPeriod and setPointsToUse
 * change the choice. submit sends the bundle order, reports failures through the same state and
 * passes the order id to a callback.
 */
package com.ixvono.device.ui.pages.orders

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.ixvono.device.IxvonoApp
import com.ixvono.device.data.api.BundleOrderReq
import com.ixvono.device.data.api.Product
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

class CheckoutViewModel(app: Application) : AndroidViewModel(app) {

    data class UiState(
        val modelCode: String = "",
        val hostCode: String = "",
        val modelProduct: Product? = null,
        val hostProduct: Product? = null,
        val period: String = "monthly",
        val isPaying: Boolean = false,
        val isLoading: Boolean = true,
        val errorMsg: String? = null,
        val pointsBalance: Int = 0,
        val pointsToUse: Int = 0,
    ) {
        /**
         * An unknown period falls back to the first entry, monthly, so prices always have a rate.
         */
        val cfg: PeriodOption get() = PERIODS.firstOrNull { it.key == period } ?: PERIODS[0]
        /**
         * A missing product or a non-numeric priceYuan counts as 0.0.
         */
        val modelMonthly: Double get() = modelProduct?.priceYuan?.toDoubleOrNull() ?: 0.0
        val hostMonthly: Double get() = hostProduct?.priceYuan?.toDoubleOrNull() ?: 0.0
        val modelDiscounted: String get() = "%.2f".format(modelMonthly * cfg.months * cfg.rate)
        val hostDiscounted: String get() = "%.2f".format(hostMonthly * cfg.months * cfg.rate)
        val originalTotal: String get() = "%.2f".format((modelMonthly + hostMonthly) * cfg.months)
        /**
         * Example: monthly prices 60 and 40 in the quarterly period give original 300.00, final
         * 270.00 and saved 30.00. maxPoints then parses 270.00 back and gives 270 × 0.2 × 10 = 540
         * points, worth 54 yuan.
         */
        val finalTotal: String get() = "%.2f".format((modelMonthly + hostMonthly) * cfg.months * cfg.rate)
        val saved: String get() = "%.2f".format((modelMonthly + hostMonthly) * cfg.months * (1 - cfg.rate))
        /**
         * Any key other than monthly or quarterly maps to 365 days.
         */
        val periodDays: Int get() = when (cfg.key) { "monthly" -> 30; "quarterly" -> 90; else -> 365 }
        val ready: Boolean get() = modelProduct != null && hostProduct != null
        /** 最多可用积分（总价的 20%，10 积分抵 1 元） */
        val maxPoints: Int get() = ((finalTotal.toDoubleOrNull() ?: 0.0) * 0.2 * 10).toInt()
        /** 积分抵扣金额（元） */
        val pointsDiscountYuan: String get() = "%.2f".format(pointsToUse / 10.0)
    }

    /**
     * Every method replaces the whole value with a copy, so collectors always see a complete
     * state.
     */
    private val _s = MutableStateFlow(UiState())
    val s: StateFlow<UiState> = _s

    /**
     * The codes are stored before loading because the load coroutine matches products against
     * them.
     */
    fun init(modelCode: String, hostCode: String) {
        _s.value = _s.value.copy(modelCode = modelCode, hostCode = hostCode)
        loadProducts()
    }

    private fun loadProducts() {
        viewModelScope.launch {
            _s.value = _s.value.copy(isLoading = true)
            try {
                val api = getApplication<IxvonoApp>().backendApi
                val products = api.listProducts().data?.products ?: emptyList()
                // A failed points request alone is swallowed and leaves the balance at 0. A failed
                // product request goes to the outer catch instead.
                val points = try { api.getPoints().data?.balance ?: 0 } catch (e: Exception) { 0 }
                // State is read again after the network calls. A code with no matching product
                // leaves that product null, so ready stays false.
                val s = _s.value
                _s.value = s.copy(
                    modelProduct = products.find { it.code == s.modelCode },
                    hostProduct = products.find { it.code == s.hostCode },
                    isLoading = false,
                    errorMsg = if (products.isEmpty()) "加载失败" else null,
                    pointsBalance = points,
                )
            } catch (e: Exception) {
                _s.value = _s.value.copy(isLoading = false, errorMsg = "加载失败: ${e.message}")
            }
        }
    }

    /**
     * Chosen points are reset because maxPoints depends on the period's total.
     */
    fun selectPeriod(key: String) { _s.value = _s.value.copy(period = key, pointsToUse = 0) }

    fun setPointsToUse(v: Int) {
        val s = _s.value
        // Example: with balance 300 and cap 540, any request is clamped to 0..300. Negative values
        // become 0.
        val maxUse = minOf(s.pointsBalance, s.maxPoints)
        _s.value = s.copy(pointsToUse = v.coerceIn(0, maxUse))
    }

    fun submit(onSuccess: (orderId: String) -> Unit) {
        val s = _s.value
        // Returns until both products are loaded or while a payment is in flight.
        if (!s.ready || s.isPaying) return
        viewModelScope.launch {
            _s.value = _s.value.copy(isPaying = true)
            try {
                val api = getApplication<IxvonoApp>().backendApi
                // Uses the snapshot taken before launch. Zero points are sent as null rather than
                // 0.
                val resp = api.createBundleOrder(
                    BundleOrderReq(s.modelCode, s.hostCode, s.period,
                        if (s.pointsToUse > 0) s.pointsToUse else null)
                )
                if (resp.code == 0 && resp.data?.order != null) {
                    // On success isPaying stays true, so later submit calls return early. A null
                    // order id becomes an empty string.
                    onSuccess(resp.data.order.id?.toString() ?: "")
                } else {
                    _s.value = _s.value.copy(isPaying = false, errorMsg = resp.message ?: "下单失败")
                }
            } catch (e: Exception) {
                _s.value = _s.value.copy(isPaying = false, errorMsg = "支付失败: ${e.message}")
            }
        }
    }
}

/** 购买周期：key 即下单时的 period，折后价 = 月价 × months × rate */
data class PeriodOption(val key: String, val months: Int, val rate: Double)

/**
 * Order matters: the first entry is the fallback used by cfg.
 */
val PERIODS = listOf(
    PeriodOption("monthly", 1, 1.0),
    PeriodOption("quarterly", 3, 0.9),
    PeriodOption("yearly", 12, 0.8),
)
