package com.ixvono.device.stubs

import android.content.Context
import com.ixvono.device.HostSettings
import com.ixvono.device.device.ble.Esp32BleUuids
import com.ixvono.device.protocol.esp32.Esp32Frame
import com.ixvono.device.protocol.esp32.Esp32FrameParser
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.security.SecureRandom
import java.text.SimpleDateFormat
import java.util.Base64
import java.util.Date
import java.util.Locale
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicLong
import java.util.zip.CRC32
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec
import kotlin.math.PI
import kotlin.math.sin
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.RecordedRequest
import okhttp3.mockwebserver.SocketPolicy
import okio.Buffer
import org.json.JSONArray
import org.json.JSONObject

/**
 * A plain stand-in for the recording pendant over BLE, not the device or its firmware. It reads
 * the app's JSON command frames (Esp32Frame, 20-byte writes) and answers with notifications from
 * its own state: clock, HTTP key, recordings, hotspot on/off and its Wi-Fi statistics, meeting
 * mode. While its hotspot is on, the hotspot's file server (see [Hotspot]) serves [files]: /status,
 * /files pages and /audio with Range, each body AES-GCM sealed with [httpKey] (IV in X-Iv) once the
 * app has sent one, and X-Crc32 over the plain bytes. [record] adds a recording.
 */
class PendantStandIn(context: Context) : BleStandIn(
    context, "BL-XingKou-A1", "24:0A:C4:00:A1:01", Esp32BleUuids.SERVICE, Esp32BleUuids.RX, listOf(Esp32BleUuids.TX),
) {
    class Recording(val name: String, val recordedAt: Long, val data: ByteArray)

    val files = CopyOnWriteArrayList<Recording>()
    @Volatile var clock: Long? = null
    @Volatile var httpKey: String? = null
    @Volatile var meeting = false
    /** The last capture asked for ("face_capture 1", "translate_capture 2"), until the next one. */
    @Volatile var capture: String? = null
    /** Test hook: firmware without Wi-Fi statistics, which answers wifi_stats with a type the app does not know. */
    @Volatile var oldFirmware = false
    @Volatile var hotspotOn = false
    val ssid = "BL-XingKou-A271"
    val password = "12345678"
    /** Bytes the hotspot has served; its file server adds to it. */
    val bytesServed = AtomicLong()
    val hotspot = Hotspot(context, ssid, "24:0A:C4:00:A2:71", { hotspotOn }, ::serve)
    /** Test hooks: the next /audio reply is cut halfway through its body, or carries a wrong X-Crc32. */
    @Volatile var cutNextDownload = false
    @Volatile var spoilNextCrc = false
    /** Test hook: the next set_http_key write is lost on the way, so the key is neither kept nor acknowledged. */
    @Volatile var loseNextKey = false

    private val parser = Esp32FrameParser()
    private val bootMs = System.currentTimeMillis()
    private var sessions = 0
    private var hotspotSince = 0L
    private var wifiMs = 0L
    private var lastMs = 0L

    override fun onWrite(bytes: ByteArray) {
        for (json in parser.feed(bytes)) {
            val cmd = JSONObject(json)
            if (loseNextKey && cmd.optString("action") == "set_http_key") { loseNextKey = false; continue }
            notify(Esp32BleUuids.TX, Esp32Frame.build(answer(cmd).toString()))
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
            "face_capture", "translate_capture" -> {
                capture = "$action ${cmd.optString("param")}"
                out.put("type", "state").put("firmware_state", capture)
            }
            "wifi_stats" -> if (oldFirmware) out.put("type", "unsupported") else {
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

    /** Records [seconds] of a tone as a 16 kHz mono PCM16 WAV, named by the time it starts (epoch s). */
    fun record(seconds: Int): Recording {
        val at = maxOf(System.currentTimeMillis() / 1000, files.maxOfOrNull { it.recordedAt + (it.data.size - 44) / 32_000 } ?: 0L)
        val n = 16_000 * seconds
        val wav = ByteBuffer.allocate(44 + 2 * n).order(ByteOrder.LITTLE_ENDIAN)
        wav.put("RIFF".toByteArray()).putInt(36 + 2 * n).put("WAVEfmt ".toByteArray()).putInt(16).putShort(1).putShort(1)
            .putInt(16_000).putInt(32_000).putShort(2).putShort(16).put("data".toByteArray()).putInt(2 * n)
        val hz = 200 + 50 * files.size
        for (i in 0 until n) wav.putShort((8000 * sin(2 * PI * hz * i / 16_000)).toInt().toShort())
        val name = "REC_" + SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(Date(at * 1000)) + ".wav"
        return Recording(name, at, wav.array()).also { files += it }
    }

    private fun serve(req: RecordedRequest): MockResponse {
        val url = req.requestUrl!!
        return when (url.encodedPath) {
            "/status" -> MockResponse().setBody(JSONObject().put("ok", true).put("files", files.size).toString())
            "/files" -> {
                val all = files.toList()
                val offset = url.queryParameter("offset")?.toIntOrNull() ?: 0
                val page = all.drop(offset).take(url.queryParameter("limit")?.toIntOrNull() ?: all.size)
                sealed(JSONObject().put("files", JSONArray(page.map { JSONObject().put("name", it.name).put("size", it.data.size) }))
                    .put("total", all.size).put("offset", offset).put("limit", page.size)
                    .put("hasMore", offset + page.size < all.size).toString().toByteArray())
            }
            "/audio" -> {
                val rec = files.find { it.name == url.queryParameter("name") } ?: return MockResponse().setResponseCode(404)
                val from = req.getHeader("Range")?.let { Regex("bytes=(\\d+)-").find(it) }?.groupValues?.get(1)?.toInt() ?: 0
                val part = rec.data.copyOfRange(minOf(from, rec.data.size), rec.data.size)
                bytesServed.addAndGet(part.size.toLong())
                val crc = CRC32().apply { update(part) }.value xor (if (spoilNextCrc) 1L else 0L)
                spoilNextCrc = false
                sealed(part).setResponseCode(if (from > 0) 206 else 200).setHeader("X-Crc32", "%08X".format(crc)).apply {
                    if (cutNextDownload) socketPolicy = SocketPolicy.DISCONNECT_DURING_RESPONSE_BODY
                    cutNextDownload = false
                }
            }
            else -> MockResponse().setResponseCode(404)
        }
    }

    private fun sealed(plain: ByteArray): MockResponse {
        val key = httpKey ?: return MockResponse().setBody(Buffer().write(plain))
        val iv = ByteArray(12).also { SecureRandom().nextBytes(it) }
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.ENCRYPT_MODE, SecretKeySpec(Base64.getDecoder().decode(key), "AES"), GCMParameterSpec(128, iv))
        return MockResponse().setHeader("X-Iv", Base64.getEncoder().encodeToString(iv)).setBody(Buffer().write(cipher.doFinal(plain)))
    }

    companion object {
        /** Puts the pendant within reach of the app's scans and points HostSettings' pendant address at its hotspot. */
        fun attach(context: Context) = PendantStandIn(context).also {
            System.setProperty("ixvono.pendant.host", "127.0.0.1")
            System.setProperty("ixvono.pendant.port", it.hotspot.port.toString())
        }
    }
}
