/*
 * Joins the phone to a device's Wi-Fi access point and exposes the granted Network in
 * deviceNetwork for the rest of the app. On Android 10 and later, both connect methods add a
 * WifiNetworkSuggestion and then file a WifiNetworkSpecifier request. The request's callback binds
 * the whole process to the network, stores it, and releases a CountDownLatch that the IO coroutine
 * is blocked on. On older releases, connectToDevice instead adds a WifiConfiguration and polls
 * connectionInfo. keepCallback keeps only one NetworkCallback registered, so each new request
 * releases the one before it.
 */
package com.ixvono.device.service

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.net.wifi.WifiManager
import android.net.wifi.WifiNetworkSpecifier
import android.net.wifi.WifiNetworkSuggestion
import android.os.Build
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

/**
 * WiFi 连接器 — 基于 WifiNetworkSpecifier（Android 10+）
 *
 * WifiNetworkSpecifier.requestNetwork() 程序化连接 SSID，需要用户在系统弹窗中确认；
 * Android 9 及以下使用 WifiConfiguration。
 */
class WifiConnector(private val context: Context) {

    companion object {
        const val TAG = "WifiConnector"
    }

    private val wifiManager = context.applicationContext.getSystemService(Context.WIFI_SERVICE) as? WifiManager
    private val connectivityManager = context.applicationContext.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
    @Volatile
    var deviceNetwork: Network? = null
    /**
     * The single registered request callback, swapped out by keepCallback; it is left registered
     * after success so the granted network is not released.
     */
    private var activeCallback: ConnectivityManager.NetworkCallback? = null
    /**
     * Set from a scan in connectToDevice and never cleared, so a later call reuses the last BSSID
     * seen if its own scan finds none.
     */
    private var cachedBssid: String? = null

    /**
     * 连接到设备 WiFi AP
     */
    suspend fun connectToDevice(ssid: String, password: String? = null, timeoutMs: Long = 60_000): Boolean = withContext(Dispatchers.IO) {
        // An already-joined SSID returns true at once, skipping cleanup, scanning and the system
        // dialog.
        if (isApConnected(ssid)) return@withContext true

        AppLogger.i(TAG, "connecting to: $ssid")

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            // Android 9 及以下：用 WifiConfiguration 连接
            @Suppress("DEPRECATION")
            val config = android.net.wifi.WifiConfiguration()
            // WifiConfiguration expects SSID and pre-shared key wrapped in double quotes;
            // isApConnected strips them again when comparing.
            config.SSID = "\"$ssid\""
            if (!password.isNullOrEmpty()) {
                // 4 = KeyMgmt.WPA2_PSK
                config.allowedKeyManagement.set(4)
                config.preSharedKey = "\"$password\""
            } else {
                config.allowedKeyManagement.set(android.net.wifi.WifiConfiguration.KeyMgmt.NONE)
            }
            // A failed addNetwork (-1) skips enabling, but the polling loop still runs, so the
            // call then ends only at timeoutMs.
            val netId = wifiManager?.addNetwork(config) ?: -1
            if (netId != -1) {
                wifiManager?.enableNetwork(netId, true)
                wifiManager?.reconnect()
            }
            // Polls every 500 ms; with the default 60_000 ms that is about 120 checks before
            // returning false.
            val start = System.currentTimeMillis()
            while (System.currentTimeMillis() - start < timeoutMs) {
                if (isApConnected(ssid)) {
                    AppLogger.i(TAG, "connected! ${System.currentTimeMillis() - start}ms")
                    return@withContext true
                }
                delay(500)
            }
            AppLogger.w(TAG, "connect timeout")
            return@withContext false
        }

        // WiFi 未开启时自动打开
        try {
            // A failure here is only logged, and the flow goes on with Wi-Fi possibly still off.
            if (wifiManager?.isWifiEnabled != true) {
                wifiManager?.setWifiEnabled(true)
                AppLogger.i(TAG, "WiFi 已自动开启")
                delay(2000) // 等待 WiFi 初始化
            }
        } catch (e: Exception) {
            AppLogger.w(TAG, "WiFi enable: ${e.message}")
        }

        // 清理同名的旧 WiFi 配置
        try {
            // 清理 configuredNetworks（用户保存的 WiFi）
            val existing = wifiManager?.configuredNetworks
            var cleaned = 0
            // Saved entries are matched after stripping quotes, so a stored "\"Cam\"" matches ssid
            // Cam; each match is removed, and saveConfiguration runs only if at least one was.
            existing?.forEach { cfg ->
                if (cfg.SSID != null && cfg.SSID.replace("\"", "") == ssid) {
                    wifiManager?.removeNetwork(cfg.networkId)
                    cleaned++
                }
            }
            if (cleaned > 0) {
                AppLogger.i(TAG, "清理 $cleaned 个旧WiFi配置: $ssid")
                wifiManager?.saveConfiguration()
            }
        } catch (e: Exception) {
            AppLogger.w(TAG, "清理旧配置: ${e.message}")
        }

        // 等 AP 完全广播
        delay(3000)

        // 清除旧的 suggestion，再添加新的 WifiNetworkSuggestion
        try {
            // An empty list is passed, which the following log reports as clearing every earlier
            // suggestion of this app before the new one is added.
            wifiManager?.removeNetworkSuggestions(emptyList())
            AppLogger.i(TAG, "已清除所有旧WiFi建议")
            val suggestion = WifiNetworkSuggestion.Builder()
                .setSsid(ssid)
            if (!password.isNullOrEmpty()) suggestion.setWpa2Passphrase(password)
            wifiManager?.addNetworkSuggestions(listOf(suggestion.build()))
            AppLogger.i(TAG, "WifiNetworkSuggestion added: $ssid")
        } catch (e: Exception) {
            AppLogger.w(TAG, "suggestion: ${e.message}")
        }

        // 等 AP 开始广播（最多等 25s）
        var apFound = false
        // Scans are triggered at i = 1, 5, 10, 15, 20 and 25, six in all, with a 1 s wait each
        // round, so discovery gives up after about 25 s. A miss does not abort.
        for (i in 1..25) {
            // 首次 + 每 5 次主动触发扫描以加速发现 AP
            if (i == 1 || i % 5 == 0) wifiManager?.startScan()
            delay(1000)
            val results = wifiManager?.scanResults
            if (results?.any { it.SSID == ssid } == true) {
                // 捕获 BSSID（首次扫描即锁定）
                val result = results.find { it.SSID == ssid }
                // A BSSID equal to this fixed constant is not cached, so the specifier is built
                // without a BSSID pin unless an earlier call cached one.
                if (result?.BSSID != null && result.BSSID != "02:00:00:00:00:00") {
                    cachedBssid = result.BSSID
                }
                AppLogger.i(TAG, "SSID found in scan (attempt $i, bssid=$cachedBssid)")
                apFound = true
                break
            }
        }
        if (!apFound) AppLogger.w(TAG, "SSID not found after 25s, trying anyway")

        // 动态 specifier（弹窗确认），带重试
        val maxRetries = 3
        var lastError: String? = null
        // Three rounds, each building a fresh specifier and request. A timeout retries
        // immediately, while onUnavailable waits 2 s before the next round; an exception just
        // records its message.
        for (attempt in 1..maxRetries) {
            try {
                val specifier = WifiNetworkSpecifier.Builder()
                    .setSsid(ssid)
                if (!password.isNullOrEmpty()) specifier.setWpa2Passphrase(password)
                // 绑定 BSSID，锁定扫描到的 AP
                cachedBssid?.let { bssid ->
                    try { specifier.setBssid(android.net.MacAddress.fromString(bssid)) } catch (_: Exception) {}
                }

                // Removing NET_CAPABILITY_INTERNET lets an AP with no internet access satisfy the
                // request.
                val request = NetworkRequest.Builder()
                    .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
                    .removeCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                    .setNetworkSpecifier(specifier.build())
                    .build()

                // connectedNetwork is assigned before countDown, so after await a non-null value
                // means onAvailable fired, while null means onUnavailable ended the wait.
                var connectedNetwork: Network? = null
                val latch = java.util.concurrent.CountDownLatch(1)

                val cb = object : ConnectivityManager.NetworkCallback() {
                    override fun onAvailable(network: Network) {
                        AppLogger.i(TAG, "specifier onAvailable ✓")
                        connectedNetwork = network
                        deviceNetwork = network
                        // Binding the process sends all later sockets of this app over the device
                        // AP until connectGlassesWifi unbinds it.
                        connectivityManager?.bindProcessToNetwork(network)
                        latch.countDown()
                    }
                    override fun onUnavailable() {
                        AppLogger.w(TAG, "specifier onUnavailable (retry $attempt/$maxRetries)")
                        latch.countDown()
                    }
                    override fun onLost(network: Network) {
                        AppLogger.w(TAG, "specifier onLost")
                    }
                }
                // Only the latest attempt's callback is kept.
                keepCallback(cb)

                // 120s 超时，等待用户在弹窗中确认
                connectivityManager?.requestNetwork(request, cb, 120_000)
                AppLogger.i(TAG, "specifier requested ($attempt/$maxRetries) → 弹窗「要与云溪搭配使用」")

                // Blocks the IO thread for up to the same 120 s given to requestNetwork, covering
                // the time the user needs to confirm the dialog.
                val connected = latch.await(120, java.util.concurrent.TimeUnit.SECONDS)
                if (connected && connectedNetwork != null) {
                    AppLogger.i(TAG, "connected! deviceNetwork=$connectedNetwork")
                    return@withContext true
                } else if (!connected) {
                    lastError = "timeout"
                } else {
                    lastError = "设备热点不可用"
                    // 重试前短暂延迟
                    if (attempt < maxRetries) delay(2000)
                }
            } catch (e: Exception) {
                lastError = e.message
            }
        }

        // After three failed rounds, only the last round's error is logged.
        if (lastError != null) AppLogger.w(TAG, "connect failed after $maxRetries retries: $lastError")
        return@withContext false
    }

    /** Keeps [cb] as the one live request; the earlier one is unregistered, which releases it. */
    private fun keepCallback(cb: ConnectivityManager.NetworkCallback) {
        // Unregister errors are swallowed so the new callback is always stored.
        activeCallback?.let { try { connectivityManager?.unregisterNetworkCallback(it) } catch (_: Exception) {} }
        activeCallback = cb
    }

    fun isApConnected(ssid: String): Boolean {
        val info = wifiManager?.connectionInfo ?: return false
        // connectionInfo reports the SSID in quotes, e.g. "\"Cam\"", which trims to Cam and is
        // then compared exactly, case included.
        return info.ssid?.trim('"') == ssid
    }

    fun isApVisible(ssid: String): Boolean {
        return try {
            // Blocks the calling thread for about 800 ms after asking for a scan and may read scan
            // results that predate it; any exception yields false.
            wifiManager?.startScan()
            Thread.sleep(800)
            val scanResults = wifiManager?.scanResults ?: return false
            scanResults.any { it.SSID == ssid }
        } catch (_: Exception) { false }
    }

    /** 连接花镜 WiFi（不绑定 BSSID） */
    @Suppress("DEPRECATION")
    suspend fun connectGlassesWifi(ssid: String, password: String?, timeoutMs: Long = 30_000): Boolean = withContext(Dispatchers.IO) {
        if (isApConnected(ssid)) return@withContext true
        AppLogger.i(TAG, "glasses WiFi: $ssid")

        // 释放当前 NetworkSpecifier 绑定，让系统重新选择网络
        connectivityManager?.bindProcessToNetwork(null)
        deviceNetwork = null
        delay(2000)

        // 添加 WifiNetworkSuggestion
        try {
            wifiManager?.removeNetworkSuggestions(emptyList())
            val suggestion = WifiNetworkSuggestion.Builder()
                .setSsid(ssid)
                .apply { if (password != null) setWpa2Passphrase(password) }
                .build()
            wifiManager?.addNetworkSuggestions(listOf(suggestion))
            AppLogger.i(TAG, "glasses suggestion added")
        } catch (_: Exception) {}

        // A single attempt with no scan, no saved-config cleanup and no BSSID pin, with timeoutMs
        // used both for the request and for the latch wait.
        val specifier = WifiNetworkSpecifier.Builder()
            .setSsid(ssid).apply { if (password != null) setWpa2Passphrase(password) }.build()
        val request = NetworkRequest.Builder()
            .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
            .removeCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            .setNetworkSpecifier(specifier).build()

        var connectedNetwork: Network? = null
        val latch = java.util.concurrent.CountDownLatch(1)
        val cb = object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) {
                AppLogger.i(TAG, "glasses specifier onAvailable")
                connectedNetwork = network
                deviceNetwork = network
                connectivityManager?.bindProcessToNetwork(network)
                latch.countDown()
            }
            override fun onUnavailable() { latch.countDown() }
            override fun onLost(network: Network) {
                // Only a loss of the network currently stored clears deviceNetwork; the process
                // binding itself is left as it is.
                if (deviceNetwork == network) deviceNetwork = null
            }
        }
        keepCallback(cb)
        connectivityManager?.requestNetwork(request, cb, timeoutMs.toInt())
        AppLogger.i(TAG, "glasses specifier requested")
        // A false result here, or onUnavailable firing, returns false with the callback still
        // registered until the next keepCallback.
        val connected = latch.await(timeoutMs, java.util.concurrent.TimeUnit.MILLISECONDS)
        if (connected && connectedNetwork != null) {
            AppLogger.i(TAG, "glasses connected!")
            return@withContext true
        }

        AppLogger.w(TAG, "glasses connect failed")
        return@withContext false
    }
}
