/*
 * Keeps the settings screen's state as one immutable UiState in a StateFlow, and replaces it with
 * copy() on every change. On creation it loads the login status, the product catalogue and the
 * user's subscriptions, and it keeps isOnline in step with the app's network monitor. Membership
 * tier, owned codes and product groups are getters worked out from the stored lists, so they
 * follow every reload. Tier toggles and selections change only UI fields, while refresh, logout
 * and the username update go through AuthManager or the backend API inside viewModelScope.
 */
package com.ixvono.device.ui.pages.settings

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.ixvono.device.IxvonoApp
import com.ixvono.device.data.api.Product
import com.ixvono.device.data.api.Subscription
import com.ixvono.device.data.api.UserInfo
import com.ixvono.device.service.AuthManager
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class SettingsViewModel(app: Application) : AndroidViewModel(app) {

    /**
     * This cast throws if the Application is not IxvonoApp.
     */
    private val appCtx = app as IxvonoApp
    /**
     * Lazy, so AuthManager is built on first use from the already cast appCtx, and userRepo is
     * read only at that moment.
     */
    private val authManager by lazy { AuthManager(appCtx.userRepo) }

    /**
     * Every derived property below is a getter that is recomputed from the stored fields on each
     * read, so a new subscriptions or products list changes them at once.
     */
    data class UiState(
        val isLoggedIn: Boolean = false,
        val user: UserInfo? = null,
        val products: List<Product> = emptyList(),
        val subscriptions: List<Subscription> = emptyList(),
        /** 当前正在展开的分组："" / "basic" / "pro" / "expand" */
        val openTier: String = "",
        /** 所选模型套餐 code（pro tier），""=未选，单选 */
        val selectedModelPlanCode: String = "",
        /** 所选云主机 code，""=未选 */
        val selectedHostCode: String = "",
        val isLoggingOut: Boolean = false,
        val isLoading: Boolean = false,
        val isOnline: Boolean = true,   // ← 网络状态（true=在线）
    ) {
        /**
         * 按 (active + 未过期) 的订阅判定会员层级。
         * priority: pro（含 cloud_host） > basic（含 model_plan basic） > ""
         */
        val membershipTier: String
            get() {
                // A subscription counts only when its status is "active" and remainingDays is
                // above zero, and a null remainingDays is treated as 0 and excluded. Any valid
                // cloud_host gives "pro" even without a pro model plan; for example, a valid basic
                // model_plan together with a valid cloud_host yields "pro".
                val valid = subscriptions.filter { it.status == "active" && (it.remainingDays ?: 0) > 0 }
                if (valid.any { it.product?.type == "cloud_host" }) return "pro"
                if (valid.any { it.product?.type == "model_plan" && it.product?.attrs?.tier == "basic" }) return "basic"
                return ""
            }

        val isPro: Boolean get() = membershipTier == "pro"

        val tierLabel: String
            get() = when (membershipTier) {
                "pro"   -> "高级会员"
                "basic" -> "基础会员"
                else    -> ""
            }

        /**
         * 当前会员有效档位订单的剩余天数。
         */
        val memberRemainingDays: Int
            get() {
                // The days come from the first valid match in list order, not from the longest
                // one; with valid cloud hosts listed as 5 days and then 30 days, the result is 5.
                val valid = subscriptions.filter { it.status == "active" && (it.remainingDays ?: 0) > 0 }
                return when (membershipTier) {
                    "pro"   -> valid.firstOrNull { it.product?.type == "cloud_host" }?.remainingDays ?: 0
                    "basic" -> valid.firstOrNull { it.product?.type == "model_plan" && it.product?.attrs?.tier == "basic" }?.remainingDays ?: 0
                    else    -> 0
                }
            }

        val maskedPhone: String
            get() {
                val phone = user?.phone ?: return ""
                // "13812345678" becomes "138****5678". At exactly 7 characters, "1234567" becomes
                // "123****4567"; anything shorter is returned unchanged.
                return if (phone.length >= 7) "${phone.take(3)}****${phone.takeLast(4)}" else phone
            }

        val nickname: String get() = user?.nickname ?: ""
        val username: String get() = user?.username ?: ""

        /** pro tier 全部可选大模型套餐（按 sort 升序） */
        val proModelPlans: List<Product>
            get() = products
                .filter { it.type == "model_plan" && it.attrs?.tier == "pro" }
                .sortedBy { it.sort ?: 0 }

        /** 所有可选云主机 */
        val cloudHosts: List<Product>
            get() = products.filter { it.type == "cloud_host" }

        /** 云硬盘 */
        val cloudDisks: List<Product>
            get() = products.filter { it.type == "cloud_disk" }

        /** 高级会员加量：增量包 */
        val modelIncrements: List<Product>
            get() = listOf(
                "model_qwen_10m",
                "model_deepseek_v4_flash",
                "model_qwen_36_flash"
            ).mapNotNull { code -> products.firstOrNull { it.code == code } }

        /** 当前所选版本是否可下单 */
        val canCheckout: Boolean
            get() = selectedModelPlanCode.isNotEmpty() && selectedHostCode.isNotEmpty()

        /** 用户已激活的高级模型套餐 code */
        val ownedModelPlanCode: String
            get() {
                // Falls back to "" when no valid pro model plan exists; selectModelPlan compares
                // against this value.
                val valid = subscriptions.filter { it.status == "active" && (it.remainingDays ?: 0) > 0 }
                return valid.firstOrNull { it.product?.type == "model_plan" && it.product?.attrs?.tier == "pro" }
                    ?.product?.code ?: ""
            }

        val ownedHostCode: String
            get() {
                val valid = subscriptions.filter { it.status == "active" && (it.remainingDays ?: 0) > 0 }
                return valid.firstOrNull { it.product?.type == "cloud_host" }
                    ?.product?.code ?: ""
            }

        /** 是否已有任一会员档位 */
        val basicActivated: Boolean get() = membershipTier.isNotEmpty()

        /** 用户的免费版订单对象 */
        val basicFreeSub: Subscription?
            get() = subscriptions.firstOrNull { it.product?.code == "model_qwen_5m_free" }

        /** 有效基础档模型套餐的剩余天数；没有时返回 0 */
        val basicRemainingDays: Int
            get() {
                // Unlike memberRemainingDays, this still reports the basic plan's days when the
                // tier is pro.
                val valid = subscriptions.firstOrNull {
                    it.status == "active" && (it.remainingDays ?: 0) > 0 &&
                            it.product?.type == "model_plan" && it.product?.attrs?.tier == "basic"
                }
                return valid?.remainingDays ?: 0
            }

        /** 用指定 productId 找一条 active 订阅（剩余天数>0） */
        fun activeSubOf(productId: Long?): Subscription? {
            // A null id returns null without scanning the list.
            if (productId == null) return null
            return subscriptions.firstOrNull {
                it.status == "active" && (it.remainingDays ?: 0) > 0 &&
                        it.productId == productId
            }
        }

        /** pro 档增量包仅高级会员可用；basic 档仅非高级会员可用 */
        fun isIncrementAvailable(p: Product): Boolean = when (p.attrs?.tier) {
            "pro" -> membershipTier == "pro"
            "basic" -> membershipTier != "pro"
            else  -> false
        }
    }

    /**
     * viewModelScope runs on the main dispatcher, and each update reads the current value and
     * writes its copy with no suspension in between, so an isOnline change from the collector is
     * not lost by a concurrent load.
     */
    private val _uiState = MutableStateFlow(UiState())
    val uiState: StateFlow<UiState> = _uiState.asStateFlow()

    init {
        // The load and the network collector both run in viewModelScope and are cancelled together
        // with the ViewModel.
        loadAll()
        viewModelScope.launch {
            appCtx.networkMonitor.isOnline().collect { online ->
                _uiState.value = _uiState.value.copy(isOnline = online)
            }
        }
    }

    fun loadAll() {
        viewModelScope.launch {
            _uiState.value = _uiState.value.copy(isLoading = true)
            try {
                // init must finish before cachedUser and isLoggedInSync are read. If it throws,
                // the login fields keep their defaults, but products and subscriptions still load.
                authManager.init()
                try {
                    val user = authManager.cachedUser
                    _uiState.value = _uiState.value.copy(
                        isLoggedIn = authManager.isLoggedInSync,
                        user = user,
                    )
                } catch (_: Exception) {}
            } catch (_: Exception) {}
            // Subscriptions load after products, one after the other. Each loader catches its own
            // failures, so isLoading is cleared even when both requests fail.
            loadProducts()
            loadSubscriptions()
            _uiState.value = _uiState.value.copy(isLoading = false)
        }
    }

    fun refresh() {
        viewModelScope.launch {
            try {
                // If refreshMe fails, the existing login fields stay as they are; this path never
                // sets isLoading.
                val info = authManager.refreshMe()
                _uiState.value = _uiState.value.copy(isLoggedIn = true, user = info)
            } catch (_: Exception) {}
            loadProducts()
            loadSubscriptions()
        }
    }

    private suspend fun loadProducts() {
        try {
            val resp = appCtx.backendApi.listProducts()
            val data = resp.data
            // A non-zero code or null data leaves the previous product list in place.
            if (resp.code == 0 && data != null) {
                _uiState.value = _uiState.value.copy(
                    products = data.products
                )
            }
        } catch (_: Exception) {}
    }

    private suspend fun loadSubscriptions() {
        try {
            val resp = appCtx.backendApi.listSubscriptions()
            val data = resp.data
            if (resp.code == 0 && data != null) {
                val subs = data.subscriptions
                // The list has to be stored before autoSelectOwnedBundle runs, because that method
                // reads isPro from _uiState.value, and isPro is computed from this stored list.
                _uiState.value = _uiState.value.copy(subscriptions = subs)
                // Pro 用户进页面：未主动选中时，把已激活的大模型 + 云主机自动落到 UI 选中位置。
                autoSelectOwnedBundle(subs)
            }
        } catch (_: Exception) {}
    }

    /**
     * Pro 用户进入页面后，如果还没主动选过套餐，把订阅里实际持有的大模型 + 云主机自动"绑定"到 UI 选中位置。
     *
     * - 仅当 `isPro` 时才触发；基础用户保持空选中
     * - 仅当 selected* 还未被人工选中（保留用户主动选择优先）
     */
    private fun autoSelectOwnedBundle(subs: List<Subscription>) {
        val current = _uiState.value
        if (!current.isPro) return
        val activeSubs = subs.filter { it.status == "active" && (it.remainingDays ?: 0) > 0 }
        var newModelPlan = current.selectedModelPlanCode
        var newHost      = current.selectedHostCode
        // Only empty slots are filled. If the user had already picked host "h1", it stays, while
        // an empty model plan takes the owned pro plan code, or stays "" if there is none.
        if (newModelPlan.isEmpty()) {
            newModelPlan = activeSubs
                .firstOrNull { it.product?.type == "model_plan" && it.product?.attrs?.tier == "pro" }
                ?.product?.code ?: ""
        }
        if (newHost.isEmpty()) {
            newHost = activeSubs
                .firstOrNull { it.product?.type == "cloud_host" }
                ?.product?.code ?: ""
        }
        // Skips the write when both codes are unchanged.
        if (newModelPlan != current.selectedModelPlanCode || newHost != current.selectedHostCode) {
            _uiState.value = _uiState.value.copy(
                selectedModelPlanCode = newModelPlan,
                selectedHostCode = newHost
            )
        }
    }

    // ── Tab 切换：基础版 / 版本扩展(Pro) ──
    fun toggleTier(key: String) {
        val state = _uiState.value
        // Pressing the open group's key again collapses it to "", and any other key switches to
        // it, so at most one group is open.
        val next = if (state.openTier == key) "" else key
        _uiState.value = state.copy(openTier = next)
    }

    // ── UI 状态切换（单选） ──
    // UI 层守卫：高级会员只能选中/取消已持有的套餐。
    fun selectModelPlan(code: String) {
        val s = _uiState.value
        // For pro members any code other than the owned one is ignored, so they can only toggle
        // their owned plan on or off. Others may pick any code, and tapping the selected code
        // clears it.
        if (s.isPro && code != s.ownedModelPlanCode) return
        val next = if (s.selectedModelPlanCode == code) "" else code
        _uiState.value = s.copy(selectedModelPlanCode = next)
    }

    // UI 层守卫：高级会员只能选中/取消已持有的云主机。
    fun selectHost(code: String) {
        val s = _uiState.value
        // Same rule as selectModelPlan, checked against ownedHostCode.
        if (s.isPro && code != s.ownedHostCode) return
        val next = if (s.selectedHostCode == code) "" else code
        _uiState.value = s.copy(selectedHostCode = next)
    }

    // 续费 → 当前档位展开（续费 → basic 版 / 续费 → pro 版）
    fun onRenew() {
        val s = _uiState.value
        // An empty tier counts as "basic", so renewing with no membership opens the basic group.
        val currentTier = if (s.membershipTier == "pro") "pro" else "basic"
        _uiState.value = s.copy(openTier = if (s.openTier == currentTier) "" else currentTier)
    }

    // 升级：非高级会员切换展开 pro，高级会员切换展开附加版(expand)
    fun onUpgrade() {
        val s = _uiState.value
        // Pressing the same button twice closes the group it opened.
        val next = if (s.membershipTier == "pro") "expand" else "pro"
        _uiState.value = s.copy(openTier = if (s.openTier == next) "" else next)
    }

    fun logout() {
        viewModelScope.launch {
            _uiState.value = _uiState.value.copy(isLoggingOut = true)
            try { authManager.logout() } catch (_: Exception) {}
            // The reset runs whether logout succeeded or not. It clears isLoggingOut, and isOnline
            // goes back to its default of true until the monitor emits again.
            _uiState.value = UiState()  // 退出后重置整个状态
        }
    }

    /**
     * 校验用户名格式 + 调用后端接口更新
     * 校验规则：小写字母、数字，以字母开头，最多8位
     */
    fun updateUsername(newUsername: String, callback: (Boolean, String?) -> Unit) {
        viewModelScope.launch {
            try {
                // 校验
                if (newUsername.isEmpty()) {
                    callback(false, "用户名不能为空")
                    return@launch
                }
                if (newUsername.length > 8) {
                    callback(false, "用户名长度不能超过8个字符")
                    return@launch
                }
                // Indexing [0] is safe because the empty case returned above. For example, "1abc"
                // fails here.
                if (!newUsername[0].isLetter() || !newUsername[0].isLowerCase()) {
                    callback(false, "用户名必须以小写字母开头")
                    return@launch
                }
                // Digits are accepted after the first character, so "abc123" passes, while "ab_c"
                // fails here.
                for (c in newUsername) {
                    if (!c.isLowerCase() && !c.isDigit()) {
                        callback(false, "用户名只能包含小写字母和数字")
                        return@launch
                    }
                }

                // 调用后端更新
                val resp = appCtx.backendApi.updateProfile(mapOf("username" to newUsername))
                // On a non-zero code the server message is passed to the callback, and the local
                // user is left untouched.
                if (resp.code != 0) {
                    callback(false, resp.message ?: "更新失败")
                    return@launch
                }

                // 刷新用户信息; the name has changed either way, so a failed refresh keeps the new one locally.
                val info = try { authManager.refreshMe() } catch (_: Exception) { _uiState.value.user?.copy(username = newUsername) }
                // If the refresh failed and no user was stored, info is null, and user becomes
                // null.
                _uiState.value = _uiState.value.copy(user = info)
                callback(true, null)
            } catch (e: Exception) {
                // Failures from the backend call land here and report the exception message, or a
                // default text when the message is null.
                callback(false, e.message ?: "网络错误")
            }
        }
    }
}
