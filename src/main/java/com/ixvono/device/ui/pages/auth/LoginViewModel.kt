/*
 * Drives a phone-number and SMS-code login screen, keeping all screen data in one UiState exposed
 * as a StateFlow. The input handlers keep only digits, sendCode requests a code and then runs a
 * resend countdown, and login signs in, falling back to registration when the account is missing.
 * Every result is written back through _uiState.update. authManager is created lazily and its init
 * is launched when the view model is constructed, before any user action.
 */
package com.ixvono.device.ui.pages.auth

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.ixvono.device.IxvonoApp
import com.ixvono.device.repository.ApiException
import com.ixvono.device.service.AuthManager
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class LoginViewModel(app: Application) : AndroidViewModel(app) {

    /**
     * First read happens in the init block. The cast requires the Application to be an IxvonoApp;
     * otherwise it throws ClassCastException there.
     */
    private val authManager: AuthManager by lazy {
        val repo = (app as IxvonoApp).userRepo
        AuthManager(repo)
    }

    data class UiState(
        val phone: String = "",
        val code: String = "",
        val countdown: Int = 0,
        val isLoading: Boolean = false,
        val error: String? = null,
        val devCode: String? = null,
        val loginSuccess: Boolean = false
    )

    private val _uiState = MutableStateFlow(UiState())
    val uiState: StateFlow<UiState> = _uiState.asStateFlow()

    init {
        viewModelScope.launch { authManager.init() }
    }

    fun onPhoneChanged(phone: String) {
        // Keeps digits only and caps the length at 11, so "138-0013-8000x" becomes "13800138000".
        // Any edit also clears the shown error.
        _uiState.update { it.copy(phone = phone.filter { c -> c.isDigit() }.take(11), error = null) }
    }

    fun onCodeChanged(code: String) {
        // Caps the code at 6 digits, while login accepts 4 or more.
        _uiState.update { it.copy(code = code.filter { c -> c.isDigit() }.take(6), error = null) }
    }

    fun sendCode() {
        val phone = _uiState.value.phone
        if (phone.length != 11) {
            _uiState.update { it.copy(error = "请输入正确的手机号") }
            return
        }
        // A send still under way counts as well: its countdown starts only when it returns.
        if (_uiState.value.countdown > 0 || _uiState.value.isLoading) return
        viewModelScope.launch {
            // Clears devCode so a code from an earlier send is not shown while this one is
            // pending.
            _uiState.update { it.copy(isLoading = true, error = null, devCode = null) }
            try {
                val code = authManager.sendSmsCode(phone)
                _uiState.update {
                    // A non-null code from sendSmsCode is stored as devCode and also replaces the
                    // typed code. A null result keeps what the user entered.
                    it.copy(isLoading = false, countdown = 60,
                        error = if (code != null) "验证码已自动填入" else null,
                        devCode = code,
                        code = code ?: it.code)
                }
                // Suspends this coroutine for about 60 seconds. isLoading is already false, so
                // login can run during the countdown.
                startCountdown()
            } catch (e: ApiException) {
                _uiState.update { it.copy(isLoading = false, error = e.message?.take(80) ?: "发送失败") }
            } catch (e: Exception) {
                val msg = e.message ?: ""
                val display = when {
                    // Other exceptions are sorted by their message text. "429" maps to a
                    // rate-limit message, and host or connect failures map to a connectivity
                    // message. Anything else shows the first 60 characters.
                    msg.contains("429") -> "请求过于频繁，请60秒后重试"
                    msg.contains("Unable to resolve host") || msg.contains("Failed to connect") ->
                        "无法连接服务器，请确认后端已启动且手机在同一WiFi"
                    else -> "发送失败: ${msg.take(60)}"
                }
                _uiState.update { it.copy(isLoading = false, error = display) }
            }
        }
    }

    fun login() {
        val state = _uiState.value
        if (state.phone.length != 11) {
            _uiState.update { it.copy(error = "请输入正确的手机号") }
            return
        }
        if (state.code.length < 4) {
            _uiState.update { it.copy(error = "请输入验证码") }
            return
        }
        viewModelScope.launch {
            _uiState.update { it.copy(isLoading = true, error = null) }
            try {
                // 先尝试登录，如果用户不存在则自动注册
                try {
                    authManager.login(state.phone, state.code)
                } catch (e: ApiException) {
                    // Falls back to registration on error code 1004 or a "does not exist" message,
                    // reusing the same SMS code. Any other ApiException is rethrown to the outer
                    // handler.
                    if (e.code == 1004 || e.message?.contains("不存在") == true) {
                        authManager.register(state.phone, state.code)
                    } else {
                        throw e
                    }
                }
                _uiState.update { it.copy(isLoading = false, loginSuccess = true) }
            } catch (e: ApiException) {
                val msg = e.message ?: ""
                val display = when {
                    // The verification-code check runs before the "1003" check. An empty message
                    // becomes the default failure text.
                    msg.contains("验证码") -> "验证码错误或已过期"
                    msg.contains("1003") -> "请求过于频繁，请稍后再试"
                    else -> msg.ifEmpty { "登录失败" }.take(80)
                }
                _uiState.update { it.copy(isLoading = false, error = display) }
            } catch (e: Exception) {
                val msg = e.message ?: ""
                val display = when {
                    msg.contains("Unable to resolve host") || msg.contains("Failed to connect") ->
                        "无法连接服务器，请确认后端已启动"
                    else -> "网络错误: ${msg.take(60)}"
                }
                _uiState.update { it.copy(isLoading = false, error = display) }
            }
        }
    }

    // Ticks once per second until the countdown reaches zero
    private suspend fun startCountdown() {
        for (i in 60 downTo 1) {
            delay(1000)
            // Each tick stores i - 1, so the value reads 59 after the first second and 0 after the
            // sixtieth, which lets sendCode run again.
            _uiState.update { it.copy(countdown = i - 1) }
        }
    }
}
