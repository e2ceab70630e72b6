/*
 * Keeps a realtime voice session with a speech service over an OkHttp WebSocket. It configures the
 * session, sends microphone PCM or typed text upward and plays the PCM audio the server streams
 * back through an AudioTrack. Server events are parsed on the socket's thread and passed to
 * nullable callbacks, which are always posted to the main looper. Readiness needs two atomic
 * flags: the socket opening and a session.created or session.updated event. Incoming audio is
 * prebuffered before a track is made, and drainAudioPlayback waits on a worker thread until the
 * track has played what was written, then releases the track. The volatile flags isDraining and
 * playbackAborted gate playAudio across the socket thread, the drain thread and callers.
 */
package com.ixvono.device.service

import android.content.Context
import android.media.AudioFormat
import android.media.AudioManager
import android.media.AudioTrack
import android.os.Handler
import android.os.Looper
import android.util.Base64
import android.util.Log
import com.ixvono.device.HostSettings
import java.util.Locale
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.json.JSONArray
import org.json.JSONObject

/**
 * GlassRealtimeClient — 眼镜端千问全模态实时 API 客户端
 */
class GlassRealtimeClient(
    private val apiKey: String,
    private val instructions: String,
    private val model: String = "qwen3.5-omni-flash-realtime",
    private val voice: String = "Tina",
    private val asrModel: String = "qwen3-asr-flash-realtime",
    private val serverVad: Boolean = true
) {
    /**
     * Every callback below is invoked through mainHandler.post, so listeners run on the main
     * thread even though events arrive on the socket thread.
     */
    var onUserTranscript: ((String) -> Unit)? = null
    var onAiTextDelta: ((String) -> Unit)? = null
    var onSpeechStarted: (() -> Unit)? = null
    var onSpeechStopped: (() -> Unit)? = null
    var onResponseDone: (() -> Unit)? = null
    var onError: ((String) -> Unit)? = null
    var onOverdue: (() -> Unit)? = null
    var onLog: ((String) -> Unit)? = null
    /**
     * Optional; without it, audio focus requests and audio mode changes are skipped, but playback
     * still works.
     */
    var appContext: Context? = null

    private var webSocket: WebSocket? = null
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * A read timeout of 0 disables it, so an idle realtime socket is not dropped between turns.
     */
    private val okHttpClient = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(0, TimeUnit.MILLISECONDS)
        .build()

    /**
     * True while a drain thread is running; playAudio drops new chunks during that time, and a
     * second drain call returns early.
     */
    @Volatile private var isDraining = false
    /**
     * Set by disconnect to make playAudio drop chunks and to end a running drain loop;
     * connectInternal and ensureAudioTrack clear it.
     */
    @Volatile private var playbackAborted = false
    private var eventCounter = 0
    private var audioTrack: AudioTrack? = null
    /**
     * Counts bytes written to the current track, excluding the startup silence; drain divides it
     * by 2 to get 16-bit mono frames.
     */
    private var audioWritten = 0
    /**
     * Holds chunks that arrive before a track exists, until they reach PREBUFFER_BYTES; preBytes
     * is their running total.
     */
    private val preChunks = mutableListOf<ByteArray>()
    private var preBytes = 0
    private var hasAudioFocus = false
    private val isConnected = AtomicBoolean(false)
    private val isSessionReady = AtomicBoolean(false)

    /**
     * Both flags are needed: isConnected is set in onOpen, but isSessionReady is set only after
     * the server confirms the session.
     */
    val ready: Boolean get() = isConnected.get() && isSessionReady.get()

    /**
     * Does nothing if already connected; connecting is asynchronous, so ready stays false until
     * the open and session events arrive.
     */
    fun preconnect() {
        if (isConnected.get()) return
        connectInternal()
    }

    /**
     * The URL is read through REALTIME_URL on each call, so a changed host setting applies to the
     * next connection.
     */
    private fun connectInternal() {
        if (isConnected.get()) return
        // A disconnect set this; the new session's audio plays again.
        playbackAborted = false

        val wsUrl = "$REALTIME_URL?model=$model"
        val request = Request.Builder()
            .url(wsUrl)
            .addHeader("Authorization", "Bearer $apiKey")
            .addHeader("OpenAI-Beta", "realtime=v1")
            .build()

        webSocket = okHttpClient.newWebSocket(request, createWebSocketListener())
        log("Connecting to $wsUrl")
    }

    /**
     * Marking playback aborted first lets a running drain loop exit. The flags are cleared here
     * rather than waiting for onClosed, because the socket reference is dropped right away.
     */
    fun disconnect() {
        playbackAborted = true
        try { webSocket?.close(1000, "user_disconnect") } catch (_: Exception) {}
        webSocket = null
        isConnected.set(false)
        isSessionReady.set(false)
        stopAudioPlayback()
        log("Disconnected")
    }

    /**
     * Needs only an open socket, not a ready session. Bytes are sent as one base64 field with no
     * line breaks, and chunks are silently dropped while disconnected.
     */
    fun sendAudio(pcmBytes: ByteArray) {
        if (!isConnected.get()) return
        val b64 = Base64.encodeToString(pcmBytes, Base64.NO_WRAP)
        sendJson(JSONObject().apply {
            put("type", "input_audio_buffer.append")
            put("audio", b64)
        })
    }

    /**
     * Needs a confirmed session, unlike sendAudio. A text turn is two events: the user message
     * item, then response.create.
     */
    fun sendTextInput(text: String) {
        if (!isConnected.get() || !isSessionReady.get()) {
            log("Cannot send text input: not ready")
            return
        }
        sendJson(JSONObject().apply {
            put("type", "conversation.item.create")
            put("event_id", genEventId())
            put("item", JSONObject().apply {
                put("type", "message")
                put("role", "user")
                put("content", JSONArray().put(JSONObject().apply {
                    put("type", "input_text")
                    put("text", text)
                }))
            })
        })
        log("Text input sent: ${text.take(50)}")
        // Without this request the server would store the message but not produce a reply.
        sendJson(JSONObject().apply {
            put("type", "response.create")
            put("event_id", genEventId())
        })
    }

    /**
     * Gives ids evt_0, evt_1 and so on, counting up across reconnects of the same client.
     */
    private fun genEventId(): String = "evt_${eventCounter++}"

    private fun createWebSocketListener() = object : WebSocketListener() {
        override fun onOpen(webSocket: WebSocket, response: Response) {
            isConnected.set(true)
            log("WebSocket connected")
            sendSessionUpdate()
        }

        // Any exception from parsing or handling is caught and logged, so one bad event does not
        // close the socket. The high-volume audio and transcript delta events are not logged.
        override fun onMessage(webSocket: WebSocket, text: String) {
            try {
                val msg = JSONObject(text)
                val type = msg.optString("type")
                if (type != "response.audio.delta" && type != "response.audio_transcript.delta") {
                    log("<<< $type")
                }
                handleServerEvent(type, msg)
            } catch (e: Exception) {
                log("Parse error: ${e.message}")
            }
        }

        // Only this path reports a connection error to onError; a normal close just logs.
        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
            log("WS failure: ${t.message} code=${response?.code}")
            isConnected.set(false)
            isSessionReady.set(false)
            postError("连接失败: ${t.message}")
        }

        override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
            isConnected.set(false)
            isSessionReady.set(false)
            log("WS closed: code=$code reason=$reason")
        }
    }

    /**
     * Sent from onOpen, before any other event. It asks for both text and audio in pcm16, names
     * the transcription model, and either configures server VAD with the companion constants or
     * sends JSON null to turn it off.
     */
    private fun sendSessionUpdate() {
        sendJson(JSONObject().apply {
            put("type", "session.update")
            put("event_id", genEventId())
            put("session", JSONObject().apply {
                put("modalities", JSONArray().put("text").put("audio"))
                put("instructions", instructions)
                put("voice", voice)
                put("input_audio_format", "pcm16")
                put("output_audio_format", "pcm16")
                put("input_audio_transcription", JSONObject().apply {
                    put("model", asrModel)
                })
                // JSONObject.NULL is needed so the key is sent with a null value; putting Kotlin
                // null would remove the key.
                put("turn_detection", if (serverVad) JSONObject().apply {
                    put("type", "server_vad")
                    put("threshold", VAD_THRESHOLD)
                    put("prefix_padding_ms", VAD_PREFIX_PADDING_MS)
                    put("silence_duration_ms", VAD_SILENCE_DURATION_MS)
                } else JSONObject.NULL)
                // 百炼联网搜索
                put("enable_search", true)
                put("search_options", JSONObject().apply {
                    put("enable_source", true)
                })
            })
        })
        log("Session update sent (voice=$voice, model=$model, vad=$serverVad)")
    }

    /**
     * A silent no-op when there is no socket, so sends after disconnect are dropped.
     */
    private fun sendJson(obj: JSONObject) {
        webSocket?.send(obj.toString())
    }

    /**
     * Unknown event types fall through the when and are ignored.
     */
    private fun handleServerEvent(type: String, msg: JSONObject) {
        when (type) {
            "session.created" -> {
                isSessionReady.set(true)
                val id = msg.optJSONObject("session")?.optString("id")
                log("Session created: $id")
            }
            "session.updated" -> {
                isSessionReady.set(true)
                log("Session ready")
            }
            "conversation.item.input_audio_transcription.completed" -> {
                val transcript = msg.optString("transcript")
                if (transcript.isNotBlank()) {
                    log("Transcript final: \"$transcript\"")
                    mainHandler.post { onUserTranscript?.invoke(transcript) }
                }
            }
            "response.audio_transcript.delta" -> {
                val delta = msg.optString("delta")
                if (delta.isNotEmpty()) {
                    mainHandler.post { onAiTextDelta?.invoke(delta) }
                }
            }
            "response.audio.delta" -> {
                val audioBase64 = msg.optString("delta")
                if (audioBase64.isNotEmpty()) {
                    try {
                        val audioBytes = Base64.decode(audioBase64, Base64.DEFAULT)
                        playAudio(audioBytes)
                    } catch (e: Exception) {
                        log("Audio decode error: ${e.message}")
                    }
                }
            }
            "input_audio_buffer.speech_started" -> {
                log("Speech started")
                mainHandler.post { onSpeechStarted?.invoke() }
            }
            "input_audio_buffer.speech_stopped" -> {
                log("Speech stopped")
                mainHandler.post { onSpeechStopped?.invoke() }
            }
            "response.done" -> {
                log("Response done")
                mainHandler.post { onResponseDone?.invoke() }
            }
            "error" -> {
                val error = msg.optJSONObject("error")
                // optString gives an empty string rather than null, so the whole message is used
                // only when there is no error object.
                val errMsg = error?.optString("message") ?: msg.toString()
                log("Server error: $errMsg")
                mainHandler.post {
                    // The check also runs on the full JSON text, so billing wording outside
                    // error.message still routes to onOverdue instead of onError.
                    if (isOverdueError(errMsg) || isOverdueError(msg.toString())) {
                        onOverdue?.invoke()
                    } else {
                        onError?.invoke(errMsg)
                    }
                }
            }
        }
    }

    /**
     * Builds the playback track once per turn. On init failure it returns with audioTrack still
     * null, so later writes are skipped and the next chunk starts a new prebuffer.
     */
    private fun ensureAudioTrack() {
        if (audioTrack != null) return
        playbackAborted = false
        try {
            var bufferSize = AudioTrack.getMinBufferSize(
                SAMPLE_RATE, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT
            )
            // The buffer is four times the platform minimum, and never less than 192000 bytes.
            bufferSize = maxOf(bufferSize * 4, 192000)

            setupAudioPlayMode()

            val track = AudioTrack(
                AudioManager.STREAM_MUSIC,
                SAMPLE_RATE,
                AudioFormat.CHANNEL_OUT_MONO,
                AudioFormat.ENCODING_PCM_16BIT,
                bufferSize,
                AudioTrack.MODE_STREAM
            )

            if (track.state != AudioTrack.STATE_INITIALIZED) {
                log("❌ AudioTrack init FAILED state=${track.state}")
                try { track.release() } catch (_: Exception) {}
                return
            }

            requestAudioFocus()
            track.play()

            // Pre-play silence to exercise the pipeline
            val silence = ByteArray(SAMPLE_RATE * 1 * 2 / 10) // 100ms of silence
            try {
                track.write(silence, 0, silence.size)
            } catch (_: Exception) {}

            // The counter is reset after the silence write, so audioWritten counts only server
            // audio.
            audioTrack = track
            audioWritten = 0
            log("✅ AudioTrack created: playState=${track.playState}")
        } catch (e: Exception) {
            log("❌ AudioTrack creation threw: ${e.message}")
        }
    }

    private fun requestAudioFocus() {
        val ctx = appContext ?: return
        try {
            val am = ctx.getSystemService(Context.AUDIO_SERVICE) as AudioManager
            // Uses the older stream-based focus API with no listener, so focus loss is not
            // observed.
            val result = am.requestAudioFocus(null, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN)
            hasAudioFocus = result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED
            log("Audio focus GAIN ${if (hasAudioFocus) "granted" else "DENIED ($result)"}")
        } catch (e: Exception) {
            log("Audio focus request failed: ${e.message}")
        }
    }

    /**
     * Runs only if a grant was recorded, so a denied request is never abandoned.
     */
    private fun abandonAudioFocus() {
        if (!hasAudioFocus) return
        val ctx = appContext ?: return
        try {
            val am = ctx.getSystemService(Context.AUDIO_SERVICE) as AudioManager
            am.abandonAudioFocus(null)
        } catch (_: Exception) {}
        hasAudioFocus = false
    }

    private fun setupAudioPlayMode() {
        val ctx = appContext ?: return
        try {
            val am = ctx.getSystemService(Context.AUDIO_SERVICE) as AudioManager
            am.mode = AudioManager.MODE_NORMAL
            am.isSpeakerphoneOn = false
        } catch (_: Exception) {}
    }

    /**
     * Chunks are held until at least PREBUFFER_BYTES have arrived, then the track is created and
     * the whole backlog is written in arrival order. For example, chunks of 6000, 6000 and 6000
     * bytes create the track on the third chunk (18000 ≥ 16000).
     */
    fun playAudio(pcm: ByteArray) {
        if (isDraining || playbackAborted) return
        if (audioTrack == null) {
            preChunks.add(pcm)
            preBytes += pcm.size
            if (preBytes < PREBUFFER_BYTES) return
            ensureAudioTrack()
            for (chunk in preChunks) writeToTrack(chunk)
            preChunks.clear()
            preBytes = 0
        } else {
            writeToTrack(pcm)
        }
    }

    /**
     * A negative return from write is an AudioTrack error code; that chunk is dropped and not
     * counted.
     */
    private fun writeToTrack(pcm: ByteArray) {
        val track = audioTrack ?: return
        try {
            val written = track.write(pcm, 0, pcm.size)
            if (written >= 0) {
                audioWritten += written
            } else {
                log("❌ AudioTrack write error=$written — dropping audio")
            }
        } catch (_: Exception) {}
    }

    /**
     * Forces any backlog under the threshold into a new track. If there is no track, clears the
     * backlog and still posts onDrained, so callers always get their callback.
     */
    fun drainAudioPlayback(onDrained: (() -> Unit)? = null) {
        // Chunks still under the prebuffer threshold get their track now and are played below.
        if (audioTrack == null && preChunks.isNotEmpty()) ensureAudioTrack()
        val track = audioTrack
        // With no track (no audio, or a track that failed) onDrained is still posted.
        if (track == null) {
            preChunks.clear()
            preBytes = 0
            mainHandler.post { onDrained?.invoke() }
            return
        }
        // While a drain is running, a second call returns without posting its onDrained.
        if (isDraining) return
        isDraining = true

        // Flush any remaining pre-buffered chunks
        if (preChunks.isNotEmpty()) {
            for (chunk in preChunks) writeToTrack(chunk)
            preChunks.clear()
            preBytes = 0
        }

        // 16-bit mono uses 2 bytes per frame; for example, 48000 written bytes need the head to
        // reach 24000 frames.
        val totalFrames = audioWritten / 2
        val t = Thread {
            var lastHead = 0
            var waited = 0L
            var stable = 0L
            var rekicked = false
            var keepAliveBytes = 0L
            // 24000 × 0.1 × 2 = 4800 bytes, 100 ms of silence.
            val keepAliveSize = (SAMPLE_RATE * 0.1 * 2).toInt()
            val keepAliveBuf = ByteArray(keepAliveSize)
            try {
                // Polls every DRAIN_STEP_MS for up to 30 s of counted time. A disconnect setting
                // playbackAborted ends the loop early.
                while (waited < DRAIN_MAX_WAIT_MS && !playbackAborted) {
                    val head = track.playbackHeadPosition
                    if (head >= totalFrames) {
                        lastHead = head
                        break
                    }
                    // stable counts how long the head has stayed still; any movement resets it.
                    if (head == lastHead) {
                        stable += DRAIN_STEP_MS
                    } else {
                        stable = 0
                    }

                    // Stuck detection: re-kick the track once, then give up
                    if (stable >= DRAIN_STUCK_MS) {
                        lastHead = head
                        if (rekicked) {
                            log("Audio stalled at head=$head/$totalFrames — giving up")
                            break
                        }
                        log("Head stalled at $head/$totalFrames — re-kicking track")
                        try {
                            track.stop()
                            track.play()
                        } catch (_: Exception) {}
                        rekicked = true
                        stable = 0
                        lastHead = head
                        // The restart skips both the sleep and the waited increment.
                        continue
                    }

                    // Feed silence while the head has not moved for a while
                    if (stable >= 300) {
                        try {
                            val w = track.write(keepAliveBuf, 0, keepAliveSize)
                            if (w > 0) keepAliveBytes += w
                        } catch (_: Exception) {}
                    }

                    Thread.sleep(DRAIN_STEP_MS)
                    waited += DRAIN_STEP_MS
                    lastHead = head
                }
                if (keepAliveBytes > 0) {
                    log("Keep-alive silence: ${keepAliveBytes} bytes")
                }
                // A short extra wait before release, so the last audio is not cut off.
                Thread.sleep(DRAIN_TAIL_MS)
            } catch (_: Exception) {
            } finally {
                // This runs even after an interrupt or error, so the track is always released,
                // isDraining is reset and onDrained is posted.
                log("Audio drained head=$lastHead total=$totalFrames waited=${waited}ms")
                stopAudioPlayback()
                isDraining = false
                mainHandler.post { onDrained?.invoke() }
            }
        }
        t.start()
    }

    /**
     * Runs on the drain thread, and from disconnect on the caller's thread. It pauses, flushes and
     * releases the track, drops any backlog, gives up focus and sets the mode back to normal; a
     * null track just skips the calls.
     */
    private fun stopAudioPlayback() {
        try { audioTrack?.pause() } catch (_: Exception) {}
        try { audioTrack?.flush() } catch (_: Exception) {}
        try { audioTrack?.release() } catch (_: Exception) {}
        audioTrack = null
        audioWritten = 0
        preChunks.clear()
        preBytes = 0
        abandonAudioFocus()
        val ctx = appContext ?: return
        try {
            val am = ctx.getSystemService(Context.AUDIO_SERVICE) as AudioManager
            am.mode = AudioManager.MODE_NORMAL
        } catch (_: Exception) {}
    }

    /**
     * Logs to logcat right away; the onLog callback gets the message later on the main thread.
     */
    private fun log(msg: String) {
        Log.i(TAG, msg)
        mainHandler.post { onLog?.invoke(msg) }
    }

    private fun postError(msg: String) {
        Log.e(TAG, msg)
        mainHandler.post { onError?.invoke(msg) }
    }

    companion object {
        const val TAG = "GlassRealtime"

        val REALTIME_URL get() = HostSettings.dashscopeWsBase + "/api-ws/v1/realtime"
        const val SAMPLE_RATE = 24000
        const val VAD_SILENCE_DURATION_MS = 3500
        const val VAD_THRESHOLD = 0.5
        const val VAD_PREFIX_PADDING_MS = 500
        /**
         * Bytes of server audio to collect before the first track write; see playAudio.
         */
        const val PREBUFFER_BYTES = 16000
        const val DRAIN_STEP_MS = 50L
        const val DRAIN_STUCK_MS = 6000L
        const val DRAIN_TAIL_MS = 300L
        const val DRAIN_MAX_WAIT_MS = 30_000L

        /** 判断错误文本是否表示账户欠费 */
        fun isOverdueError(text: String?): Boolean {
            if (text.isNullOrBlank()) return false
            val lower = text.lowercase(Locale.ROOT)
            return "欠费" in lower
                || "arrearage" in lower
                || "in good standing" in lower
                || "insufficient" in lower
                || "余额不足" in lower
                || "balance not enough" in lower
                || "账户异常" in lower
        }
    }
}
