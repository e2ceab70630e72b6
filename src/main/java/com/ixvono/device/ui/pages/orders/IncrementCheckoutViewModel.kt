/*
 * Loads a single product by code from the backend product list, lets the user choose a month count
 * and a points deduction, then creates and pays an order. All state lives in one StateFlow of
 * UiState, and its derived properties compute prices and limits from it. Call init first, because
 * loadProduct matches products against the code that init stores. submit works from a snapshot of
 * the state, creates the order, attempts payment and passes the order id to its callback.
 */
package com.ixvono.device.ui.pages.orders

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.ixvono.device.IxvonoApp
import com.ixvono.device.data.api.CreateOrderReq
import com.ixvono.device.data.api.PayOrderReq
import com.ixvono.device.data.api.Product
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

/**
 * 增量续费结账页：按产品代码加载单个产品，选月数，下单并支付。
 * 进来时 [init] 接产品代码和最大可买月数。
 */
class IncrementCheckoutViewModel(app: Application) : AndroidViewModel(app) {

    data class UiState(
        val productCode: String = "",
        val maxMonths: Int = 1,
        val product: Product? = null,
        val selectedMonths: Int = 1,
        val isPaying: Boolean = false,
        val isLoading: Boolean = true,
        val errorMsg: String? = null,
        // 积分抵扣
        val pointsBalance: Int = 0,
        val pointsToUse: Int = 0,
    ) {
        /**
         * A missing or unparsable price falls back to 0.0, so totalPrice becomes "0.00" and
         * maxPoints becomes 0.
         */
        val monthlyPrice: Double get() = product?.priceYuan?.toDoubleOrNull() ?: 0.0
        val totalPrice: String   get() = "%.2f".format(monthlyPrice * selectedMonths)
        val ready: Boolean       get() = product != null && selectedMonths in 1..maxMonths
        /**
         * Points may cover at most 20% of the total, at 10 points per yuan. For example, a total
         * of 30.00 gives 30 × 0.2 × 10 = 60 points.
         */
        val maxPoints: Int       get() = ((totalPrice.toDoubleOrNull() ?: 0.0) * 0.2 * 10).toInt()
        /**
         * At 10 points per yuan, 60 points show as 6.00.
         */
        val pointsDiscountYuan: String get() = "%.2f".format(pointsToUse / 10.0)
        val typeLabel: String get() = when (product?.type) {
            "token_plan"  -> "Token 增量包"
            "model_plan"  -> "大模型套餐"
            "cloud_disk"  -> "云盘扩容"
            "cloud_host"  -> "智能体云主机"
            else          -> product?.type ?: ""
        }
    }

    private val _s = MutableStateFlow(UiState())
    val s: StateFlow<UiState> = _s

    fun init(productCode: String, maxMonths: Int) {
        // Raising maxMonths to at least 1 keeps the range 1..maxMonths valid for coerceIn in
        // selectMonths.
        _s.value = _s.value.copy(productCode = productCode, maxMonths = maxMonths.coerceAtLeast(1), selectedMonths = 1)
        loadProduct()
    }

    private fun loadProduct() {
        viewModelScope.launch {
            _s.value = _s.value.copy(isLoading = true)
            try {
                val app = getApplication<IxvonoApp>()
                val api = app.backendApi
                val products = api.listProducts().data?.products ?: emptyList()

                // 顺便拉积分余额
                val pts = try { api.getPoints().data?.balance ?: 0 } catch (_: Exception) { 0 }

                // If no product matches the code, product is null and ready is false. An error
                // message is set only when the whole list is empty.
                _s.value = _s.value.copy(
                    product = products.firstOrNull { it.code == _s.value.productCode },
                    isLoading = false,
                    errorMsg = if (products.isEmpty()) "加载失败" else null,
                    pointsBalance = pts,
                )
            } catch (e: Exception) {
                _s.value = _s.value.copy(isLoading = false, errorMsg = "加载失败: ${e.message}")
            }
        }
    }

    fun selectMonths(m: Int) {
        // Fewer months lower maxPoints, so points already chosen are capped again.
        val st = _s.value.copy(selectedMonths = m.coerceIn(1, _s.value.maxMonths))
        // For example, at 10 yuan a month, 3 months allow 60 points. Dropping to 1 month allows
        // 20, so 50 chosen points become 20.
        _s.value = st.copy(pointsToUse = st.pointsToUse.coerceAtMost(st.maxPoints))
    }

    fun setPointsToUse(v: Int) {
        // Both the balance and maxPoints cap the value. With a balance of 35 and maxPoints of 60,
        // an input of 100 becomes 35, and a negative input becomes 0.
        _s.value = _s.value.copy(pointsToUse = v.coerceIn(0, minOf(_s.value.pointsBalance, _s.value.maxPoints)))
    }

    /** 下单后尝试支付（可用积分抵扣），订单创建成功即回调订单号 */
    fun submit(onSuccess: (String) -> Unit) {
        val st = _s.value
        // This guard blocks a second submit while one is paying, and also blocks submitting before
        // the product has loaded.
        if (!st.ready || st.isPaying) return
        viewModelScope.launch {
            _s.value = _s.value.copy(isPaying = true)
            try {
                val app = getApplication<IxvonoApp>()
                val api = app.backendApi
                val order = api.createOrder(
                    CreateOrderReq(productCode = st.productCode, months = st.selectedMonths)
                )
                // A non-zero response code counts as failure even when data is present.
                val orderData = if (order.code == 0) order.data?.order else null
                if (orderData != null) {
                    val oid = orderData.id?.toString() ?: ""
                    // Payment errors are swallowed, so onSuccess still runs once the order exists.
                    // Zero points are sent as null.
                    try { api.payOrder(oid, PayOrderReq(pointsToUse = if (st.pointsToUse > 0) st.pointsToUse else null)) } catch (_: Exception) {}
                    onSuccess(oid)
                } else {
                    _s.value = _s.value.copy(isPaying = false, errorMsg = order.message ?: "创建订单失败")
                }
            } catch (e: Exception) {
                _s.value = _s.value.copy(isPaying = false, errorMsg = "下单失败: ${e.message}")
            }
        }
    }
}
