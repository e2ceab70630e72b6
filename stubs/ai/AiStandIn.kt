/*
 * A plain stand-in for DashScope, not the product: chat completions (plain and SSE-streamed, text,
 * image and audio parts) and the realtime WebSocket, as the app's AsrService, AiService,
 * GlassRealtimeClient and GlassTtsPlayer use them. There is no model: every reply is computed from
 * the request (its messages, images, audio length and loudness); speech is voiced by espeak-ng when
 * it is installed, else by a tone as long as the text.
 */
package com.ixvono.device.stubs

import java.net.InetAddress
import java.util.Base64
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import kotlin.math.log10
import kotlin.math.min
import kotlin.math.sin
import kotlin.math.sqrt
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonObjectBuilder
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.addJsonObject
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest

class AiStandIn private constructor() {
    private val server = MockWebServer()
    private val ids = AtomicInteger()
    val port: Int get() = server.port
    val url: String get() = "http://127.0.0.1:$port"

    /** Set only by a test's own call: a realtime socket then answers with an arrearage error. */
    @Volatile var overdue = false

    /** The Authorization headers the app has sent. */
    val keys: MutableSet<String> = java.util.concurrent.ConcurrentHashMap.newKeySet()

    /** Set only by a test's own call: realtime sockets open, but no session starts on them. */
    @Volatile var sessionStarts = true

    /** Set only by a test's own call: how long a realtime reply takes to start. */
    @Volatile var thinkMs = 0L

    fun stop() = server.shutdown()

    companion object {
        const val ASR_MODEL = "qwen3-asr-flash"
        const val READ_ALOUD = "请朗读："
        const val RATE = 24000
        const val SPEECH_RMS = 500.0

        /** Starts on 127.0.0.1 and points the app's ixvono.dashscope setting at it. */
        fun start(): AiStandIn = AiStandIn().also {
            it.server.dispatcher = object : Dispatcher() {
                override fun dispatch(request: RecordedRequest) = it.dispatch(request)
            }
            it.server.start(InetAddress.getByName("127.0.0.1"), 0)
            System.setProperty("ixvono.dashscope", it.url)
        }
    }

    private fun dispatch(req: RecordedRequest): MockResponse {
        val path = req.path ?: ""
        req.getHeader("Authorization")?.let { keys += it }
        // Any non-empty bearer value is accepted here; DashScope itself answers 401 to a key it
        // does not recognise, not only to a missing one.
        if (req.getHeader("Authorization")?.removePrefix("Bearer")?.trim().isNullOrEmpty()) {
            return MockResponse().setResponseCode(401).setBody("""{"error":{"message":"no api key"}}""")
        }
        return when {
            path.startsWith("/api-ws/v1/realtime") -> MockResponse().withWebSocketUpgrade(Realtime(path.substringAfter("model=", "")))
            path == "/compatible-mode/v1/chat/completions" && req.method == "POST" ->
                completion(Json.parseToJsonElement(req.body.readUtf8()).jsonObject)
            else -> MockResponse().setResponseCode(404)
        }
    }

    private fun completion(body: JsonObject): MockResponse {
        val messages = body["messages"]!!.jsonArray.map { it.jsonObject }
        val reply = if (body.str("model") == ASR_MODEL) hearWav(messages.last()) else answer(messages)
        if (body["stream"]?.jsonPrimitive?.booleanOrNull != true) {
            return MockResponse().setHeader("Content-Type", "application/json").setBody(buildJsonObject {
                putJsonArray("choices") {
                    addJsonObject {
                        putJsonObject("message") { put("role", "assistant"); put("content", reply) }
                        put("finish_reason", "stop")
                    }
                }
            }.toString())
        }
        val sse = StringBuilder()
        for (piece in reply.chunked(4)) sse.append("data: ").append(chunk(piece, null)).append("\n\n")
        sse.append("data: ").append(chunk(null, "stop")).append("\n\ndata: [DONE]\n\n")
        // Small HTTP chunks, so events arrive split across reads as they do over a real network.
        return MockResponse().setHeader("Content-Type", "text/event-stream").setChunkedBody(sse.toString(), 16)
    }

    private fun chunk(content: String?, finish: String?) = buildJsonObject {
        putJsonArray("choices") {
            addJsonObject {
                putJsonObject("delta") { if (content != null) put("content", content) }
                put("finish_reason", finish)
            }
        }
    }.toString()

    /** Counts the messages and images and quotes the last user text; a proofreading request gets its text back punctuated. */
    private fun answer(messages: List<JsonObject>): String {
        val images = messages.flatMap { parts(it) }.filter { it.str("type") == "image_url" }.map { it["image_url"]!!.jsonObject.str("url") }
        val text = messages.lastOrNull { it.str("role") == "user" }?.let { m ->
            parts(m).filter { it.str("type") == "text" }.joinToString("\n") { it.str("text") }
        } ?: ""
        if ("校对" in text) return text.substringAfter("\n\n").trim().let { if (it.isEmpty() || it.last() in "。！？.!?") it else "$it。" }
        val sb = StringBuilder("收到 ${messages.size} 条消息")
        for (url in images) {
            val bytes = Base64.getDecoder().decode(url.substringAfter("base64,")).size
            sb.append("，一张 ${url.substringAfter("data:").substringBefore(';')} 图片（$bytes 字节）")
        }
        sb.append("。")
        if (text.isNotBlank()) {
            sb.append("最后一条 ${text.length} 字：\n")
            text.lines().filter { it.isNotBlank() }.take(6).forEach { sb.append("· ").append(it.take(60)).append('\n') }
        }
        return sb.toString().trim()
    }

    private fun parts(message: JsonObject): List<JsonObject> = when (val c = message["content"]) {
        is JsonArray -> c.map { it.jsonObject }
        is JsonPrimitive -> listOf(buildJsonObject { put("type", "text"); put("text", c.content) })
        else -> emptyList()
    }

    /** Speech to text without recognition: describes the WAV's length and loudness, or "" when it is silent. */
    private fun hearWav(message: JsonObject): String {
        val audio = parts(message).first { it.str("type") == "input_audio" }["input_audio"]!!.jsonObject.str("data")
        val wav = Base64.getDecoder().decode(audio.substringAfter("base64,"))
        val rate = le(wav, 24, 4)
        val pcm = wav.copyOfRange(44, wav.size)
        return if (rms(pcm) < SPEECH_RMS) "" else describe(pcm.size / 2.0 / rate, pcm)
    }

    private fun describe(seconds: Double, pcm: ByteArray) =
        "一段 ${"%.1f".format(seconds)} 秒的语音，平均响度 ${(20 * log10(rms(pcm) / 32768)).toInt()} dBFS"

    private inner class Realtime(private val model: String) : WebSocketListener() {
        private var session = JsonObject(emptyMap())
        private val said = mutableListOf<String>()
        private var bufferMs = 0.0
        private var silentMs = 0.0
        private var turn: java.io.ByteArrayOutputStream? = null

        override fun onOpen(webSocket: WebSocket, response: Response) {
            if (overdue) {
                send(webSocket, "error") {
                    putJsonObject("error") {
                        put("code", "Arrearage")
                        put("message", "Access denied, please make sure your account is in good standing.")
                    }
                }
                webSocket.close(1000, "arrearage")
                return
            }
            if (!sessionStarts) return
            send(webSocket, "session.created") { putJsonObject("session") { put("id", "sess_${ids.incrementAndGet()}"); put("model", model) } }
        }

        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
            webSocket.close(code, null)
        }

        override fun onMessage(webSocket: WebSocket, text: String) {
            val event = Json.parseToJsonElement(text).jsonObject
            when (event.str("type")) {
                "session.update" -> if (sessionStarts) {
                    session = event["session"]!!.jsonObject
                    send(webSocket, "session.updated") { put("session", session) }
                }
                "input_audio_buffer.append" -> hear(webSocket, Base64.getDecoder().decode(event.str("audio")))
                "conversation.item.create" -> said += event["item"]!!.jsonObject["content"]!!.jsonArray.joinToString("") { it.jsonObject.str("text") }
                "response.create" -> respond(webSocket)
            }
        }

        /** Server VAD on loudness: speech starts at a loud chunk and stops after the session's silence length. */
        private fun hear(ws: WebSocket, pcm: ByteArray) {
            val vad = session["turn_detection"] as? JsonObject ?: return
            val ms = pcm.size * 1000.0 / 2 / RATE
            bufferMs += ms
            val loud = rms(pcm) >= SPEECH_RMS
            if (loud && turn == null) {
                turn = java.io.ByteArrayOutputStream()
                send(ws, "input_audio_buffer.speech_started") { put("audio_start_ms", bufferMs.toLong()) }
            }
            val heard = turn ?: return
            silentMs = if (loud) 0.0 else silentMs + ms
            if (loud) heard.write(pcm)
            if (silentMs < (vad["silence_duration_ms"]?.jsonPrimitive?.doubleOrNull ?: 500.0)) return
            turn = null
            send(ws, "input_audio_buffer.speech_stopped") { put("audio_end_ms", bufferMs.toLong()) }
            val transcript = describe(heard.size() / 2.0 / RATE, heard.toByteArray())
            said += transcript
            send(ws, "conversation.item.input_audio_transcription.completed") { put("transcript", transcript) }
            respond(ws)
        }

        private fun respond(ws: WebSocket) {
            Thread.sleep(thinkMs)
            val asked = said.lastOrNull() ?: ""
            val reply = if (asked.startsWith(READ_ALOUD)) asked.removePrefix(READ_ALOUD)
                else "这是第 ${said.size} 句，你说：$asked"
            val id = "resp_${ids.incrementAndGet()}"
            for (piece in reply.chunked(4)) send(ws, "response.audio_transcript.delta") { put("response_id", id); put("delta", piece) }
            val pcm = voice(reply)
            for (off in pcm.indices step 4800) {
                val b64 = Base64.getEncoder().encodeToString(pcm.copyOfRange(off, min(off + 4800, pcm.size)))
                send(ws, "response.audio.delta") { put("response_id", id); put("delta", b64) }
            }
            send(ws, "response.done") { putJsonObject("response") { put("id", id); put("status", "completed") } }
        }

        private fun send(ws: WebSocket, type: String, body: JsonObjectBuilder.() -> Unit) {
            ws.send(buildJsonObject { put("type", type); put("event_id", "event_${ids.incrementAndGet()}"); body() }.toString())
        }
    }

    /** PCM16 mono at 24 kHz: espeak-ng's voice resampled, else 120 ms of 440 Hz per character. */
    private fun voice(text: String): ByteArray {
        val wav = try {
            val p = ProcessBuilder("espeak-ng", "-v", "cmn", "--stdout", " $text").redirectError(ProcessBuilder.Redirect.DISCARD).start()
            p.inputStream.readBytes().also { p.waitFor(30, TimeUnit.SECONDS) }
        } catch (_: Exception) { ByteArray(0) }
        if (wav.size > 46) {
            val rate = le(wav, 24, 4)
            val n = (wav.size - 44) / 2
            return pcm16((n.toLong() * RATE / rate).toInt()) { i ->
                val x = i.toDouble() * rate / RATE
                val j = x.toInt()
                val a = le(wav, 44 + 2 * j, 2).toShort().toDouble()
                a + (le(wav, 44 + 2 * min(j + 1, n - 1), 2).toShort() - a) * (x - j)
            }
        }
        return pcm16(RATE * 12 / 100 * maxOf(1, text.length)) { i -> 8000 * sin(2 * Math.PI * 440 * i / RATE) }
    }

    private fun pcm16(samples: Int, at: (Int) -> Double) = ByteArray(samples * 2).also { out ->
        for (i in 0 until samples) {
            val v = at(i).toInt()
            out[2 * i] = v.toByte(); out[2 * i + 1] = (v shr 8).toByte()
        }
    }

    private fun rms(pcm: ByteArray): Double {
        val n = pcm.size / 2
        if (n == 0) return 0.0
        var acc = 0.0
        for (i in 0 until n) { val s = le(pcm, 2 * i, 2).toShort().toDouble(); acc += s * s }
        return sqrt(acc / n)
    }

    private fun le(b: ByteArray, off: Int, len: Int): Int {
        var v = 0
        for (k in len - 1 downTo 0) v = (v shl 8) or (b[off + k].toInt() and 0xff)
        return v
    }

    private fun JsonObject.str(key: String) = (this[key] as? JsonPrimitive)?.content ?: ""
}
