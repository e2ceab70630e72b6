/*
 * Drives the agent store screen through one StateFlow of UiState. Init, tab switches and purchases
 * start loadMarket or loadInstalled. Each load cancels the previous loadJob, calls backendApi, and
 * writes agents, isLoading and error. loadMarket also fetches ownerships and merges them into each
 * item's installed flag. cachedMarket and cachedOwnerships keep the last successful responses
 * between loads. A separate coroutine started in init copies network status into isOnline for the
 * ViewModel's lifetime.
 */
package com.ixvono.device.ui.pages.agents

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.ixvono.device.IxvonoApp
import com.ixvono.device.data.api.Agent
import com.ixvono.device.data.api.AgentOwnership
import com.ixvono.device.data.api.CreateOrderReq
import com.ixvono.device.data.api.ReviewReq
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * Agent 管理页面级 ViewModel。
 *
 * 消费 BackendApi 的 listAgents/myAgents/createOrder，管理已安装和市场两个 tab。
 */
class AgentStoreViewModel(app: Application) : AndroidViewModel(app) {

    /**
     * Every change goes through _uiState.update with copy, so the load coroutines and the network
     * collector each change only their own fields without overwriting the others.
     */
    data class UiState(
        val selectedTab: Tab = Tab.MARKET,
        val agents: List<AgentItem> = emptyList(),
        val searchQuery: String = "",
        val isLoading: Boolean = false,
        val error: String? = null,
        /** 全局网络状态，来自 connectivity flow */
        val isOnline: Boolean = true,
    )

    /**
     * MARKET is the default tab, which is why init loads the market first.
     */
    enum class Tab(val label: String) {
        MARKET("市场"),
        INSTALLED("已安装"),
    }

    /**
     * Items come from two sources: market entries, where the status fields are null, or ownership
     * entries, where installed and owned are always true.
     */
    data class AgentItem(
        val code: String,
        val name: String,
        val description: String? = null,
        val icon: String? = null,
        val priceYuan: String? = null,
        val installed: Boolean = false,
        /** 与 installed 同义 */
        val owned: Boolean = false,
        val status: String? = null,
        val deployStatus: String? = null,
        val remainingDays: Int? = null,
        val pricingLabel: String? = null,
        val ownership: AgentOwnership? = null,
        val rating: Double? = null,
        val ratingCount: Int? = null,
    )

    /**
     * Throws ClassCastException if the Application is not a IxvonoApp.
     */
    private val appCtx = app as IxvonoApp
    private val _uiState = MutableStateFlow(UiState())
    val uiState: StateFlow<UiState> = _uiState.asStateFlow()

    /**
     * Replaced only when listAgents returns code 0 with data, so a failed market load keeps the
     * earlier list for the next merge.
     */
    private var cachedMarket: List<Agent> = emptyList()
    private var cachedOwnerships: List<AgentOwnership> = emptyList()

    /** The load under way; a new load cancels it, so a stale list never lands on the other tab. */
    private var loadJob: Job? = null

    init {
        loadMarket()
        // 感知全局网络状态变化
        viewModelScope.launch {
            // Runs in viewModelScope outside loadJob, so cancelling a load never stops this
            // collector.
            appCtx.networkMonitor.isOnline().collect { online ->
                _uiState.update { it.copy(isOnline = online) }
            }
        }
    }

    fun selectTab(tab: Tab) {
        _uiState.update { it.copy(selectedTab = tab, error = null) }
        // Every tab switch reloads. Both loads write the same agents list, so the new load cancels
        // the one still under way.
        if (tab == Tab.INSTALLED) loadInstalled() else loadMarket()
    }

    /**
     * Only stores the query; the agents list is neither reloaded nor filtered here.
     */
    fun onSearch(query: String) {
        _uiState.update { it.copy(searchQuery = query) }
    }

    /** 直接接口调用 — 请求与处理整体 try/catch，异常写入 error */
    fun loadInstalled() {
        // Cancel before launching so that at most one load writes agents at a time.
        loadJob?.cancel()
        loadJob = viewModelScope.launch {
            _uiState.update { it.copy(isLoading = true, error = null) }
            try {
                val resp = appCtx.backendApi.myAgents()
                // Success needs both code 0 and non-null data; otherwise the server message
                // becomes the error and the previous agents stay shown.
                if (resp.code == 0 && resp.data != null) {
                    cachedOwnerships = resp.data.ownerships
                    // The code falls back from agentCode to agent.code to "", and the name from
                    // agent.name to agentCode to "". For example, a null agentCode with agent.code
                    // "x" gives code "x".
                    val items = cachedOwnerships.map { ow ->
                        AgentItem(
                            code = ow.agentCode ?: ow.agent?.code ?: "",
                            name = ow.agent?.name ?: ow.agentCode ?: "",
                            description = ow.agent?.description,
                            icon = ow.agent?.icon,
                            priceYuan = ow.agent?.priceYuan,
                            installed = true,
                            owned = true,
                            status = ow.deployStatus,
                            deployStatus = ow.deployStatus,
                            remainingDays = ow.remainingDays,
                            pricingLabel = ow.agent?.pricingLabel,
                            ownership = ow,
                            rating = ow.agent?.rating,
                            ratingCount = ow.agent?.ratingCount,
                        )
                    }
                    _uiState.update { it.copy(agents = items, isLoading = false) }
                } else {
                    _uiState.update { it.copy(isLoading = false, error = resp.message) }
                }
            } catch (e: CancellationException) {
                // Rethrowing lets a newer load cancel this one without an error being written over
                // the newer state.
                throw e
            } catch (e: Exception) {
                // 隐去地址端口后截断显示
                val msg = e.message?.replace(Regex("/[0-9.]+:\\d+"), "server")?.take(60)
                _uiState.update { it.copy(isLoading = false, error = "加载失败: $msg") }
            }
        }
    }

    /**
     * 直接接口调用 — 每步独立 try/catch，只有 market 加载失败会中止。
     */
    fun loadMarket() {
        loadJob?.cancel()
        loadJob = viewModelScope.launch {
            _uiState.update { it.copy(isLoading = true, error = null) }

            // 1. 加载 market — 失败则直接显示错误
            try {
                val mktResp = appCtx.backendApi.listAgents()
                // A non-zero code or null data fails the load like an exception; the previous
                // list stays.
                if (mktResp.code == 0 && mktResp.data != null) {
                    cachedMarket = mktResp.data.agents
                } else {
                    _uiState.update { it.copy(isLoading = false, error = mktResp.message ?: "加载失败") }
                    // Leaves only this coroutine. Steps 2 and 3 are skipped, and cachedMarket
                    // keeps its prior value.
                    return@launch
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                val msg = e.message?.replace(Regex("/[0-9.]+:\\d+"), "server")?.take(60)
                _uiState.update { it.copy(isLoading = false, error = "加载失败: $msg") }
                return@launch
            }

            // 2. 加载 installed — 独立 try，失败不阻断
            try {
                // A non-zero code here is silently ignored, just like an exception.
                val insResp = appCtx.backendApi.myAgents()
                if (insResp.code == 0 && insResp.data != null) {
                    cachedOwnerships = insResp.data.ownerships
                }
            } catch (e: CancellationException) {
                throw e
            } catch (_: Exception) {
                // ignore — cachedOwnerships 保持上次值（可能为空）
            }

            // 3. 合并
            try {
                // An ownership's code comes from agentCode, else from its nested agent, as in the
                // installed tab.
                val installedCodes = cachedOwnerships.mapNotNull { it.agentCode ?: it.agent?.code }.toSet()
                // installed and owned get the same value: true if the market entry says owned or
                // its code is in installedCodes. For example, code "a" with owned false but an
                // ownership for "a" gives true.
                val allItems = cachedMarket.map { ag ->
                    AgentItem(
                        code = ag.code,
                        name = ag.name ?: ag.code,
                        description = ag.description,
                        icon = ag.icon,
                        priceYuan = ag.priceYuan,
                        installed = ag.owned || ag.code in installedCodes,
                        owned = ag.owned || ag.code in installedCodes,
                        deployStatus = null,
                        status = null,
                        remainingDays = null,
                        pricingLabel = ag.pricingLabel,
                        ownership = ag.ownership,
                        rating = ag.rating,
                        ratingCount = ag.ratingCount,
                    )
                }
                // Written only after the merge, so the list never shows a partial result.
                _uiState.update { it.copy(agents = allItems, isLoading = false) }
            } catch (e: Exception) {
                val msg = e.message?.replace(Regex("/[0-9.]+:\\d+"), "server")?.take(60)
                _uiState.update { it.copy(isLoading = false, error = "加载失败: $msg") }
            }
        }
    }

    /**
     * Runs outside loadJob, so tab switches do not cancel it. Any returned response triggers
     * loadMarket; only a thrown exception sets the 购买失败 error.
     */
    fun purchase(agentCode: String) {
        viewModelScope.launch {
            try {
                appCtx.backendApi.createOrder(CreateOrderReq(agentCode = agentCode))
                loadMarket()
            } catch (e: Exception) {
                val msg = e.message?.replace(Regex("/[0-9.]+:\\d+"), "server")?.take(60)
                _uiState.update { it.copy(error = "购买失败: $msg") }
            }
        }
    }

    fun submitReview(agentCode: String, rating: Int, content: String, onDone: (String?) -> Unit) {
        viewModelScope.launch {
            try {
                // Blank or whitespace-only content is sent as null.
                val resp = appCtx.backendApi.submitReview(agentCode, ReviewReq(rating, content.ifBlank { null }))
                // onDone receives null for success and the error text otherwise. It never touches
                // uiState.
                if (resp.code == 0) onDone(null) else onDone(resp.message ?: "提交失败")
            } catch (e: Exception) {
                // The exception message is cut to 40 characters.
                onDone("提交失败: ${e.message?.take(40)}")
            }
        }
    }

    /**
     * Clears only the error. Agents, loading and tab stay as they are.
     */
    fun dismissError() {
        _uiState.update { it.copy(error = null) }
    }
}
