package com.ixvono.device.stubs

import android.content.Context
import com.ixvono.device.HostSettings
import com.ixvono.device.device.ble.Esp32BleUuids
import com.ixvono.device.protocol.esp32.Esp32Frame
import com.ixvono.device.protocol.esp32.Esp32FrameParser
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicLong
import org.json.JSONObject

/**
 * A plain stand-in for the recording pendant over BLE, not the device or its firmware. It reads
 * the app's JSON command frames (Esp32Frame, 20-byte writes) and answers with notifications from
 * its own state: clock, HTTP key, recordings, hotspot on/off and its Wi-Fi statistics, meeting
 * mode. Its hotspot's file server is not here; it reads [files] and [httpKey].
 */
class PendantStandIn(context: Context) : BleStandIn(
    context, "BL-XingKou-A1", "24:0A:C4:00:A1:01", Esp32BleUuids.SERVICE, Esp32BleUuids.RX, listOf(Esp32BleUuids.TX),
) {
    class Recording(val name: String, val recordedAt: Long, val data: ByteArray)

    val files = CopyOnWriteArrayList<Recording>()
    @Volatile var clock: Long? = null
    @Volatile var httpKey: String? = null
    @Volatile var meeting = false
    @Volatile var hotspotOn = false
    val ssid = "BL-XingKou-A271"
    val password = "12345678"
    /** Bytes the hotspot has served; its file server adds to it. */
    val bytesServed = AtomicLong()

    private val parser = Esp32FrameParser()
    private val bootMs = System.currentTimeMillis()
    private var sessions = 0
    private var hotspotSince = 0L
    private var wifiMs = 0L
    private var lastMs = 0L

    override fun onWrite(bytes: ByteArray) {
        for (json in parser.feed(bytes)) {
            notify(Esp32BleUuids.TX, Esp32Frame.build(answer(JSONObject(json)).toString()))
        }
    }

    private fun answer(cmd: JSONObject): JSONObject {
        val action = cmd.optString("action")
        val out = JSONObject().put("type", action)
        when (action) {
            "time_sync" -> {
                clock = cmd.optString("ts").toLongOrNull()
                out.put("state", if (clock != null) "ok" else "error")
            }
            "set_http_key" -> {
                httpKey = cmd.optString("key").ifEmpty { null }
                out.put("ok", httpKey != null)
            }
            "sync_status" -> out.put("total", files.size).put("newest", files.maxOfOrNull { it.recordedAt } ?: 0L)
            "sync_ap" -> {
                hotspot(true)
                out.put("type", "ap").put("ok", true).put("ssid", ssid).put("pwd", password)
                    .put("ip", HostSettings.pendantHost).put("port", HostSettings.pendantPort)
            }
            "sync_done" -> { hotspot(false); out.put("type", "sync").put("state", "done") }
            "keep_alive" -> out.put("type", "ok")
            "delete" -> if (files.removeIf { it.name == cmd.optString("param") }) out.put("type", "ok")
                else out.put("type", "error").put("message", "no such file")
            "start_meeting", "stop_meeting" -> {
                meeting = action == "start_meeting"
                out.put("type", "state").put("firmware_state", if (meeting) "meeting" else "idle")
            }
            "wifi_stats" -> {
                val now = System.currentTimeMillis()
                val upMs = maxOf(now - bootMs, 1L)
                val curMs = if (hotspotOn) now - hotspotSince else 0L
                out.put("sessions", sessions).put("total_ms", wifiMs).put("cur_ms", curMs).put("last_ms", lastMs)
                    .put("duty_pct", (wifiMs + curMs) * 100.0 / upMs).put("per_min", sessions * 60_000.0 / upMs)
                    .put("bytes", bytesServed.get()).put("uptime_min", upMs / 60_000)
            }
            else -> out.put("type", "error").put("message", "unknown action: $action")
        }
        return out
    }

    private fun hotspot(on: Boolean) {
        val now = System.currentTimeMillis()
        if (on && !hotspotOn) { sessions++; hotspotSince = now }
        if (!on && hotspotOn) { lastMs = now - hotspotSince; wifiMs += lastMs }
        hotspotOn = on
    }

    companion object {
        /** Puts the pendant within reach of the app's scans. */
        fun attach(context: Context) = PendantStandIn(context)
    }
}
