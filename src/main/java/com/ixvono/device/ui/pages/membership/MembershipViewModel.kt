/*
 * Loads products and subscriptions from the backend API into a StateFlow, and creates and pays an
 * order for a product. load runs from init and can run again; each call first resets state to
 * loading, then publishes the lists, or an empty state on failure. createOrderAndPay creates the
 * order, reads the points balance, pays with a derived points amount, then hands the order id to
 * onSuccess.
 */
package com.ixvono.device.ui.pages.membership

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.ixvono.device.IxvonoApp
import com.ixvono.device.data.api.CreateOrderReq
import com.ixvono.device.data.api.OrderResult
import com.ixvono.device.data.api.PayOrderReq
import com.ixvono.device.data.api.PointsSummary
import com.ixvono.device.data.api.Product
import com.ixvono.device.data.api.ProductListWrapper
import com.ixvono.device.data.api.Subscription
import com.ixvono.device.data.api.SubscriptionListWrapper
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

class MembershipViewModel(app: Application) : AndroidViewModel(app) {

    /**
     * isLoading defaults to true, so the state exposed before load finishes reads as loading.
     */
    data class UiState(
        val products: List<Product> = emptyList(),
        val subscriptions: List<Subscription> = emptyList(),
        val isLoading: Boolean = true
    )

    private val _state = MutableStateFlow(UiState())
    val s: StateFlow<UiState> = _state

    init { load() }

    fun load() {
        viewModelScope.launch {
            // Replacing the whole state also clears lists left from a previous load.
            _state.value = UiState(isLoading = true)
            try {
                val api = (getApplication<Application>() as IxvonoApp).backendApi
                val prodRes = api.listProducts()
                // A failed subscription call still lets products show, with no subscriptions; a
                // failed product call falls to the outer catch.
                val subRes = try { api.listSubscriptions() } catch (_: Exception) { null }
                // Data that is not the expected wrapper type yields an empty list.
                val products = (prodRes.data as? ProductListWrapper)?.products ?: emptyList()
                val subs = (subRes?.data as? SubscriptionListWrapper)?.subscriptions ?: emptyList()
                _state.value = UiState(products = products, subscriptions = subs, isLoading = false)
            } catch (e: Exception) {
                _state.value = UiState(isLoading = false)
            }
        }
    }

    fun createOrderAndPay(productCode: String, onSuccess: (String) -> Unit) {
        viewModelScope.launch {
            try {
                val api = (getApplication<Application>() as IxvonoApp).backendApi
                val res = api.createOrder(CreateOrderReq(productCode))
                // A nonzero code or a missing order ends the coroutine without calling onSuccess.
                if (res.code != 0) return@launch
                val order = (res.data as? OrderResult)?.order ?: return@launch
                val orderId = order.id?.toString() ?: ""
                val balance = try {
                    val pointsRes = api.getPoints()
                    (pointsRes.data as? PointsSummary)?.balance ?: 0
                } catch (_: Exception) { 0 }
                // Points to use: 20% of the order amount / 10, capped by the balance; none if not positive
                val deductMax = (order.amountCents ?: 0) * 0.2 / 10
                // Example: amountCents 5000 gives 100; a balance of 60 gives 60; a balance of 0
                // gives null.
                val useAmount = minOf(balance, deductMax.toInt())?.coerceAtLeast(0)?.takeIf { it > 0 }
                try {
                    api.payOrder(orderId, PayOrderReq(useAmount))
                } catch (_: Exception) {}
                // Runs even when payOrder threw.
                onSuccess(orderId)
            } catch (_: Exception) {
            }
        }
    }
}
