/*
 * Tracks whether the user is signed in and keeps the last fetched user, while UserRepository does
 * all token and network work. init restores state from a stored token, login and register set it,
 * and logout and onAuthError clear it. refreshMe only replaces the cached user. isLoggedIn lets
 * observers collect the state, and isLoggedInSync reads the same value directly.
 */
package com.ixvono.device.service

import android.util.Log
import com.ixvono.device.data.api.UserInfo
import com.ixvono.device.repository.UserRepository
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * 认证管理器 — 管理登录/注册状态.
 *
 * - init: 从已保存的 token 恢复登录态
 * - sendSmsCode / login / register: 委托 UserRepository
 * - logout / onAuthError: 清除认证状态
 */
class AuthManager(
    private val userRepo: UserRepository,
) {
    companion object {
        const val TAG = "AuthManager"
    }

    private val _isLoggedIn = MutableStateFlow(false)
    val isLoggedIn: StateFlow<Boolean> = _isLoggedIn.asStateFlow()

    var cachedUser: UserInfo? = null
        private set
    val isLoggedInSync: Boolean get() = _isLoggedIn.value

    /** 检查是否有已保存的 token, 更新登录态 */
    suspend fun init() {
        userRepo.init()
        val token = userRepo.getToken()
        // Sign-in depends only on a stored token, so the flag stays true if the user fetch below
        // fails and cachedUser is left null.
        _isLoggedIn.value = token != null
        if (token != null) {
            try {
                cachedUser = userRepo.getUserInfo()
            } catch (_: Exception) {
                // 获取用户信息失败时忽略, 登录态保持不变
            }
        }
    }

    /** 发送短信验证码. 返回 devCode, 没有时返回 null */
    suspend fun sendSmsCode(phone: String): String? {
        val data = userRepo.sendSmsCode(phone)
        // A null response or a null or empty devCode skips the log; an empty code is still
        // returned as is.
        if (!data?.devCode.isNullOrEmpty()) {
            Log.i(TAG, "devCode for $phone: ${data?.devCode}")
        }
        return data?.devCode
    }

    /** 手机号 + 验证码登录 */
    suspend fun login(phone: String, code: String): UserInfo {
        // If this throws, neither cachedUser nor the flag changes.
        val user = userRepo.login(phone, code)
        // The user is cached before the flag flips, so anything reacting to true can already read
        // cachedUser.
        cachedUser = user
        _isLoggedIn.value = true
        Log.i(TAG, "login success: ${user.phone}")
        return user
    }

    /** 注册新用户 (手机号 + 验证码 + 可选昵称) */
    suspend fun register(phone: String, code: String, nickname: String? = null): UserInfo {
        val user = userRepo.register(phone, code, nickname)
        cachedUser = user
        _isLoggedIn.value = true
        Log.i(TAG, "register success: ${user.phone}")
        return user
    }

    suspend fun refreshMe(): UserInfo {
        // Only the cached user is updated; the login flag is left unchanged.
        val user = userRepo.refreshMe()
        cachedUser = user
        return user
    }

    suspend fun logout() {
        // If the repository call throws, local state is not cleared.
        userRepo.logout()
        cachedUser = null
        _isLoggedIn.value = false
        Log.i(TAG, "logout")
    }

    /** 认证失败时清除认证状态 */
    suspend fun onAuthError() {
        userRepo.clearAuth()
        cachedUser = null
        _isLoggedIn.value = false
    }
}
