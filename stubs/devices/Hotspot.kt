package com.ixvono.device.stubs

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkRequest
import android.net.wifi.ScanResult
import android.net.wifi.WifiManager
import android.net.wifi.WifiNetworkSpecifier
import java.net.InetAddress
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okhttp3.mockwebserver.SocketPolicy
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowConnectivityManager
import org.robolectric.shadows.ShadowNetwork

/**
 * Plain stand-in plumbing for a device's Wi-Fi hotspot on Robolectric's Wi-Fi shadows, not a device.
 * Its [ssid] is in every scan result; while [isOn] it answers the app's requestNetwork for that SSID
 * (a WifiNetworkSpecifier) with onAvailable([network]) from its own thread, as the system would once
 * the phone has joined. The hotspot's HTTP server listens on 127.0.0.1 ([port]); [serve] answers
 * while the hotspot is on, else the connection drops. All of it ends with the test's application.
 */
class Hotspot(
    private val context: Context,
    val ssid: String,
    bssid: String,
    private val isOn: () -> Boolean,
    private val serve: (RecordedRequest) -> MockResponse,
) {
    private val server = MockWebServer()
    val port: Int get() = server.port
    val network = ShadowNetwork.newInstance(ssid.hashCode() and 0xFFFF)

    init {
        val wifi = context.getSystemService(Context.WIFI_SERVICE) as WifiManager
        shadowOf(wifi).setScanResults(wifi.scanResults.orEmpty() + ScanResult().also { it.SSID = ssid; it.BSSID = bssid })
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest) =
                if (isOn()) serve(request) else MockResponse().setSocketPolicy(SocketPolicy.DISCONNECT_AFTER_REQUEST)
        }
        server.start(InetAddress.getByName("127.0.0.1"), 0)
        Thread({ answerJoins() }, "$ssid Wi-Fi").apply { isDaemon = true }.start()
    }

    private fun answerJoins() {
        val answered = HashSet<ConnectivityManager.NetworkCallback>()
        while (RuntimeEnvironment.application === context) {
            val asked = try { HashMap(callbacks.get(null) as Map<*, *>) } catch (_: ConcurrentModificationException) { emptyMap() }
            for ((callback, registration) in asked) {
                val spec = (request.get(registration) as NetworkRequest?)?.networkSpecifier as? WifiNetworkSpecifier
                if (spec?.ssidPatternMatcher?.path != ssid || !isOn() || !answered.add(callback as ConnectivityManager.NetworkCallback)) continue
                callback.onAvailable(network)
            }
            Thread.sleep(20)
        }
        server.shutdown()
    }

    private companion object {
        // The shadow keeps each callback with its NetworkRequest; only the callbacks are public.
        val callbacks = ShadowConnectivityManager::class.java.getDeclaredField("networkCallbacks").apply { isAccessible = true }
        val request = Class.forName(ShadowConnectivityManager::class.java.name + "\$CallbackRegistration")
            .getDeclaredField("request").apply { isAccessible = true }
    }
}
