/*
 * Tracks the device user's login state in three places: a logged-in flag exposed as a StateFlow,
 * the token in persisted prefs and in the app-wide tokenCache, and the profile cached as JSON.
 * login and register throw ApiException unless the backend returns code 0 with data. On success
 * they go through onAuthSuccess, which fills all three. clearAuth resets them and is called by
 * logout and by refreshMe on code 1004. init should run before isLoggedIn is read.
 */
package com.ixvono.device.repository

import com.ixvono.device.IxvonoApp
import com.ixvono.device.data.api.AuthResult
import com.ixvono.device.data.api.BackendApi
import com.ixvono.device.data.api.LoginReq
import com.ixvono.device.data.api.RegisterReq
import com.ixvono.device.data.api.SmsCodeData
import com.ixvono.device.data.api.SmsCodeReq
import com.ixvono.device.data.api.UserInfo
import com.ixvono.device.data.prefs.PrefsManager
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.serialization.json.Json

/**
 * 用户仓库 — 负责登录/注册/退出/用户信息缓存 + Token 管理。
 *
 * 设计要点：
 *   - 持有 BackendApi + PrefsManager（持久化）
 *   - 登录成功 → 同步写 IxvonoApp.tokenCache + PrefsManager.setUserToken
 *   - init() 检查本地是否有 token，恢复 isLoggedIn 状态
 */
class UserRepository(
    private val prefs: PrefsManager,
    private val api: () -> BackendApi?,
) {
    /**
     * Starts false until init reads the stored token; only init, onAuthSuccess and clearAuth
     * change it.
     */
    private val _isLoggedIn = MutableStateFlow(false)
    val isLoggedIn: StateFlow<Boolean> = _isLoggedIn.asStateFlow()

    /** 根据本地缓存的 token 初始化 isLoggedIn */
    suspend fun init() {
        val token = prefs.getUserToken()
        // An empty stored token counts as logged out, so tokenCache gets null instead.
        IxvonoApp.instance.tokenCache = token.takeIf { it.isNotEmpty() }
        _isLoggedIn.value = token.isNotEmpty()
    }

    /**
     * Reads prefs on each call rather than tokenCache.
     */
    suspend fun getToken(): String? = prefs.getUserToken().takeIf { it.isNotEmpty() }

    suspend fun getUserInfo(): UserInfo? {
        val raw = prefs.userInfo.first()
        // Both a blank cache and JSON that fails to decode give null, so callers treat them alike.
        if (raw.isBlank()) return null
        return try {
            Json.decodeFromString(UserInfo.serializer(), raw)
        } catch (_: Exception) {
            null
        }
    }

    // ── 注册/登录 ──────────────────────────────────────────────────────

    suspend fun sendSmsCode(phone: String, purpose: String = "login"): SmsCodeData? {
        val r = requireApi().sendSmsCode(SmsCodeReq(phone, purpose))
        // Only the code is checked here, so a successful reply may still return null data.
        if (r.code != 0) throw ApiException(r.code, r.message ?: "sendSmsCode failed")
        return r.data
    }

    suspend fun login(phone: String, code: String): UserInfo {
        val r = requireApi().login(LoginReq(phone, code))
        // A code-0 reply without data still throws, keeping onAuthSuccess from getting null.
        if (r.code != 0 || r.data == null) {
            throw ApiException(r.code, r.message ?: "login failed")
        }
        return onAuthSuccess(r.data)
    }

    suspend fun register(phone: String, code: String, nickname: String? = null): UserInfo {
        val r = requireApi().register(RegisterReq(phone, code, nickname))
        if (r.code != 0 || r.data == null) {
            throw ApiException(r.code, r.message ?: "register failed")
        }
        return onAuthSuccess(r.data)
    }

    // ── /me & 退出 ────────────────────────────────────────────────────

    suspend fun refreshMe(): UserInfo {
        val r = requireApi().me()
        // Code 0 with a null user also lands here and throws ApiException with code 0.
        if (r.code != 0 || r.data?.user == null) {
            // 1004 表示 token 过期：先清理本地登录状态再抛出；其他错误直接向上抛
            if (r.code != 1004) throw ApiException(r.code, r.message ?: "me failed")
            // Clearing first means isLoggedIn is already false when the caller catches the
            // exception.
            clearAuth()
            throw ApiException(r.code, "token expired")
        }
        // 缓存用户信息
        val u = r.data.user
        val raw = Json.encodeToString(UserInfo.serializer(), u)
        prefs.setUserInfo(raw)
        return u
    }

    suspend fun logout() {
        // Unlike requireApi, a null backend is allowed here, so local state is still cleared.
        val backend = api()
        try {
            backend?.logout()
        } catch (_: Exception) {
            // 服务端失败也强制本地清
        }
        clearAuth()
    }

    /** 本地清理登录状态 */
    suspend fun clearAuth() {
        prefs.clearUser()
        IxvonoApp.instance.tokenCache = null
        _isLoggedIn.value = false
    }

    // ── 内部辅助 ──────────────────────────────────────────────────────

    private suspend fun onAuthSuccess(result: AuthResult): UserInfo {
        // Both token stores are written before the flag turns true, so observers can already read
        // the token.
        prefs.setUserToken(result.token)
        IxvonoApp.instance.tokenCache = result.token
        result.user?.let { u ->
            prefs.setUserInfo(Json.encodeToString(UserInfo.serializer(), u))
        }
        _isLoggedIn.value = true
        // Falls back to a default-constructed UserInfo when the reply has no user.
        return result.user ?: UserInfo()
    }

    /**
     * A missing backend is reported as ApiException code -1, the same type callers handle for
     * server errors.
     */
    private fun requireApi(): BackendApi = api()
        ?: throw ApiException(-1, "API not initialized")
}
