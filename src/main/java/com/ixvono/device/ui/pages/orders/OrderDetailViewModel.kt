/*
 * Holds the state of an order detail screen and keeps it in step with the backend. Both load and
 * refresh run fetchAll, which reads the order and its progress and loads the WeChat QR. When the
 * status is "deploying" or "pending", fetchAll also starts a 5-second progress poll. That poll
 * ends once the status leaves those values, and on "deployed" it starts an 8-second QR poll that
 * runs until the account reports bound. Every result replaces a copy of UiState in one StateFlow,
 * and failed requests are ignored, so the last state stays on screen.
 */
package com.ixvono.device.ui.pages.orders

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.ixvono.device.IxvonoApp
import com.ixvono.device.data.api.Order
import com.ixvono.device.data.api.ProgressStep
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

class OrderDetailViewModel(app: Application) : AndroidViewModel(app) {

    /**
     * isLoading defaults to true, so the screen shows loading before the first load finishes.
     */
    data class UiState(
        val order: Order? = null,
        val steps: List<ProgressStep> = emptyList(),
        val progressMsg: String = "",
        val progressStatus: String? = null,
        val wechatQrUrl: String? = null,
        val wechatBound: Boolean = false,
        val isLoading: Boolean = true,
        val isRefreshing: Boolean = false
    )

    private val _s = MutableStateFlow(UiState())
    val s: StateFlow<UiState> = _s

    /**
     * Each start path cancels the old job or returns while it is active, so at most one loop of
     * each kind runs.
     */
    private var pollJob: Job? = null
    private var bindPollJob: Job? = null

    /**
     * isLoading is always cleared afterwards, because fetchAll catches every exception itself.
     */
    fun load(orderId: String) {
        viewModelScope.launch {
            _s.value = _s.value.copy(isLoading = true)
            fetchAll(orderId)
            _s.value = _s.value.copy(isLoading = false)
        }
    }

    fun refresh(orderId: String) {
        viewModelScope.launch {
            _s.value = _s.value.copy(isRefreshing = true)
            fetchAll(orderId)
            _s.value = _s.value.copy(isRefreshing = false)
        }
    }

    fun startPolling(orderId: String) {
        // Cancelling first keeps a single loop when fetchAll calls this again on each refresh
        // during deployment; this also cancels bind polling.
        stopPolling()
        pollJob = viewModelScope.launch {
            while (isActive) {
                // The delay runs before the request, so the first poll lands 5 seconds after
                // start, following the progress fetchAll already read.
                delay(5_000)
                try {
                    val resp = getApplication<IxvonoApp>().backendApi.getOrderProgress(orderId)
                    val progress = resp.data
                    if (progress != null) {
                        // A null status counts as finished, so the loop stops without loading the
                        // QR.
                        val isDeploying = progress.status == "deploying" || progress.status == "pending"
                        _s.value = _s.value.copy(
                            steps = progress.steps ?: emptyList(),
                            progressMsg = progress.message ?: "",
                            progressStatus = progress.status
                        )
                        if (!isDeploying) {
                            // stopPolling also cancels bind polling, which is restarted below only
                            // when the status is "deployed". It cancels this loop too, so the QR
                            // loads in a coroutine of its own.
                            stopPolling()
                            if (progress.status == "deployed") {
                                viewModelScope.launch { loadWechatQr() }
                                startBindPollingIfNeeded()
                            }
                        }
                    }
                } catch (_: Exception) {}
            }
        }
    }

    /** 如果未绑定，每 8 秒轮询二维码 */
    private fun startBindPollingIfNeeded() {
        if (bindPollJob?.isActive == true) return
        // No loop is started while the QR already reports bound.
        if (_s.value.wechatBound) return
        bindPollJob = viewModelScope.launch {
            while (isActive) {
                delay(8_000)
                // The bound flag is checked before each fetch, so the loop ends one delay after a
                // response reports bound.
                if (_s.value.wechatBound) break
                loadWechatQr()
            }
        }
    }

    /**
     * This asks the backend for a new QR instead of reading the current one, then resumes bind
     * polling if the account is still unbound.
     */
    fun refreshQr() {
        viewModelScope.launch {
            try {
                val resp = getApplication<IxvonoApp>().backendApi.refreshWechatQr()
                resp.data?.let { qr ->
                    _s.value = _s.value.copy(
                        wechatQrUrl = qr.wechatQrUrl,
                        wechatBound = qr.wechatBound
                    )
                    if (!qr.wechatBound) startBindPollingIfNeeded()
                }
            } catch (_: Exception) {}
        }
    }

    fun stopPolling() {
        pollJob?.cancel()
        pollJob = null
        bindPollJob?.cancel()
        bindPollJob = null
    }

    /**
     * A failed order request aborts the whole step and leaves state unchanged. A failed progress
     * request is tolerated and yields empty steps, a null status and no polling.
     */
    private suspend fun fetchAll(orderId: String) {
        try {
            val order = getApplication<IxvonoApp>().backendApi.getOrder(orderId).data?.order
            val progressResp = try {
                getApplication<IxvonoApp>().backendApi.getOrderProgress(orderId)
            } catch (_: Exception) { null }

            val progress = progressResp?.data
            val steps = progress?.steps ?: emptyList()
            val status = progress?.status
            val isDeploying = status == "deploying" || status == "pending"

            _s.value = _s.value.copy(
                order = order,
                steps = steps,
                progressMsg = progress?.message ?: "",
                progressStatus = status
            )

            // The QR is read on every fetch whatever the status, but bind polling is not started
            // from here.
            loadWechatQr()

            if (isDeploying) startPolling(orderId)
        } catch (_: Exception) {}
    }

    private suspend fun loadWechatQr() {
        try {
            val resp = getApplication<IxvonoApp>().backendApi.getWechatQr()
            // A response with no data leaves the QR fields as they were.
            resp.data?.let { qr ->
                _s.value = _s.value.copy(
                    wechatQrUrl = qr.wechatQrUrl,
                    wechatBound = qr.wechatBound
                )
            }
        } catch (_: Exception) {}
    }

    override fun onCleared() {
        super.onCleared()
        // Cancels both loops when the screen's ViewModel is discarded.
        stopPolling()
    }
}
