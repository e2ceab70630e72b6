/*
 * Plays text aloud: speak() opens a realtime WebSocket, sends a session setup, the text as a user
 * message and a response request, then decodes base64 PCM deltas and writes them into a lazily
 * created streaming AudioTrack. When the server reports the response done, a background thread
 * waits for the track to play out before finishSpeaking() closes the socket, releases the track
 * and audio focus and posts the caller's onDone to the main thread. The session counter and the
 * isSpeaking and playbackAborted flags are shared by the caller, OkHttp callback threads and the
 * drain thread, and keep a stale utterance from touching a newer one. Calling speak() while busy
 * stops the earlier utterance first, and its onDone is dropped, not invoked.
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
import java.util.concurrent.TimeUnit
import kotlin.math.max
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.json.JSONArray
import org.json.JSONObject

/**
 * Speaks text on the glass through the DashScope realtime model over a
 * WebSocket, streaming the returned PCM into an AudioTrack.
 */
class GlassTtsPlayer(
    private val apiKey: String,
    private val voice: String = "Tina",
) {
    companion object {
        const val TAG = "GlassTts"
        /**
         * Built on each access, so a change to HostSettings.dashscopeWsBase applies at the next
         * connect.
         */
        val TTS_WS_URL get() = HostSettings.dashscopeWsBase + "/api-ws/v1/realtime?model=qwen3.5-omni-flash-realtime"
        /**
         * The track plays deltas as 16-bit mono at this rate; the drain loop's 4800-byte silence
         * chunk is 24000 × 2 bytes × 0.1 s.
         */
        const val SAMPLE_RATE = 24000
    }

    /**
     * Both callbacks are invoked on the main thread through mainHandler, not on socket or drain
     * threads.
     */
    var onError: ((String) -> Unit)? = null
    var onLog: ((String) -> Unit)? = null

    /** App context for requesting/abandoning audio focus (set by caller). */
    var appContext: Context? = null
    /**
     * True only after a GAIN request was granted; abandonAudioFocus() does nothing while it is
     * false.
     */
    private var hasAudioFocus = false

    private var audioTrack: AudioTrack? = null
    @Volatile private var isSpeaking = false
    /**
     * Set only by stop(), so a user abort is told apart from a normal finish, which clears just
     * isSpeaking.
     */
    @Volatile private var playbackAborted = false
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Cleared by stop() without invoking it, so an interrupted utterance never reports done.
     */
    private var currentOnDone: (() -> Unit)? = null
    private var webSocket: WebSocket? = null
    /**
     * Counts speak() calls; a socket or drain thread of an earlier utterance sees a newer
     * number and leaves the current one alone.
     */
    @Volatile private var session = 0
    /**
     * Bytes written to the current track since it was created; the drain thread divides it by 2 to
     * get frames.
     */
    private var audioWritten: Int = 0

    /**
     * A read timeout of 0 disables it, so a socket that is quiet while the model generates is not
     * dropped.
     */
    private val okHttpClient = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(0, TimeUnit.MILLISECONDS)
        .build()

    fun speak(text: String, onDone: (() -> Unit)? = null) {
        // Bumped before the old utterance is stopped, so its callbacks and drain thread already
        // see a stale id.
        session++
        if (isSpeaking) {
            log("Busy — stopping previous TTS")
            stop()
        }
        isSpeaking = true
        playbackAborted = false
        currentOnDone = onDone
        connectAndSpeak(text)
    }

    /**
     * Marks the playback aborted, which also ends a running drain loop; a later finishSpeaking()
     * returns early because isSpeaking is already false.
     */
    fun stop() {
        isSpeaking = false
        playbackAborted = true
        try { webSocket?.close(1000, "user_stop") } catch (_: Exception) {}
        webSocket = null
        stopAudioPlayback()
        currentOnDone = null
    }

    private fun connectAndSpeak(text: String) {
        // Captured once; callbacks compare it with session to ignore events from a socket replaced
        // by a later speak().
        val id = session
        val request = Request.Builder()
            .url(TTS_WS_URL)
            .addHeader("Authorization", "Bearer $apiKey")
            .addHeader("OpenAI-Beta", "realtime=v1")
            .build()

        webSocket = okHttpClient.newWebSocket(request, object : WebSocketListener() {
            // The three messages go out in order: the session update asks for text and audio
            // output in the chosen voice, the item carries the text behind a fixed prefix, and
            // response.create starts generation.
            override fun onOpen(ws: WebSocket, response: Response) {
                log("Connected")
                val update = JSONObject().apply {
                    put("type", "session.update")
                    put("session", JSONObject().apply {
                        put("modalities", JSONArray().apply { put("text"); put("audio") })
                        put("instructions", "你是语音播放器。用户发来的内容是要原样朗读的文本，请逐字朗读它，不要回答、不要总结、不要添加任何内容。")
                        put("voice", voice)
                    })
                }
                ws.send(update.toString())

                val createItem = JSONObject().apply {
                    put("type", "conversation.item.create")
                    put("item", JSONObject().apply {
                        put("type", "message")
                        put("role", "user")
                        put("content", JSONArray().apply {
                            put(JSONObject().apply {
                                put("type", "input_text")
                                put("text", "请朗读：$text")
                            })
                        })
                    })
                }
                ws.send(createItem.toString())

                val responseCreate = JSONObject().apply { put("type", "response.create") }
                ws.send(responseCreate.toString())
                log("Sent text (${text.length} chars), voice=$voice")
            }

            override fun onMessage(ws: WebSocket, text: String) {
                // Messages arriving after finish or stop, or from an older socket, are dropped
                // before parsing.
                if (!isSpeaking || id != session) return
                try {
                    val json = JSONObject(text)
                    when (json.optString("type")) {
                        "error" -> {
                            val errObj = json.optJSONObject("error")
                            // An error with no object yields the fallback; an object without a
                            // message yields an empty string from optString.
                            val errMsg = errObj?.optString("message") ?: "Unknown error"
                            postError("TTS failed: $errMsg")
                            finishSpeaking()
                        }
                        "response.audio.delta" -> {
                            val delta = json.optString("delta")
                            if (delta.isNotEmpty()) {
                                val pcm = Base64.decode(delta, Base64.DEFAULT)
                                playPcm(pcm)
                            }
                        }
                        "response.done" -> {
                            log("Audio complete, draining playback")
                            // Only the drain thread finishes a successful utterance, so onDone
                            // waits until the audio is played, not just received.
                            drainAudioPlayback()
                        }
                    }
                } catch (e: Exception) {
                    log("Parse error: ${e.message}")
                }
            }

            override fun onFailure(ws: WebSocket, t: Throwable, response: Response?) {
                // A failure on a superseded socket, including one closed by stop(), is ignored.
                if (id != session) return
                postError("TTS WebSocket failed: ${t.message}")
                finishSpeaking()
            }

            override fun onClosed(ws: WebSocket, code: Int, reason: String) {
                log("Closed: $reason")
            }
        })
    }

    private fun playPcm(pcm: ByteArray) {
        // Deltas arriving after stop() or after finish are discarded.
        if (!isSpeaking || playbackAborted) return
        try {
            if (audioTrack == null) {
                audioTrack = createAudioTrack(pcm.size)
                // If creation failed this chunk is lost and the next delta tries again.
                if (audioTrack == null) return
            }
            // In MODE_STREAM this blocking write waits until the data fits in the buffer, pacing
            // the socket callback to playback; a negative result is an error code and is only
            // logged.
            val written = audioTrack?.write(pcm, 0, pcm.size) ?: return
            if (written > 0) {
                audioWritten += written
            } else {
                log("AudioTrack write error=$written (playState=${audioTrack?.playState})")
            }
        } catch (e: Exception) {
            postError("Play PCM failed: ${e.message}")
            finishSpeaking()
        }
    }

    private fun createAudioTrack(firstChunkSize: Int): AudioTrack? {
        return try {
            // The buffer holds at least four first chunks: a 4800-byte first delta gives 19200
            // bytes unless the platform minimum is larger.
            val bufferSize = max(
                AudioTrack.getMinBufferSize(
                    SAMPLE_RATE, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT
                ),
                firstChunkSize * 4,
            )
            // Focus is requested only when a track is about to be built, so a connection that
            // yields no audio never takes focus.
            requestAudioFocus()
            @Suppress("DEPRECATION")
            val track = AudioTrack(
                AudioManager.STREAM_MUSIC,
                SAMPLE_RATE, AudioFormat.CHANNEL_OUT_MONO,
                AudioFormat.ENCODING_PCM_16BIT, bufferSize, AudioTrack.MODE_STREAM
            )
            // A track that failed to initialize is released at once and null returned, so playPcm
            // retries on the next chunk.
            if (track.state == AudioTrack.STATE_INITIALIZED) {
                track.play()
                audioWritten = 0
                log("AudioTrack created (buffer=$bufferSize)")
                track
            } else {
                log("AudioTrack init FAILED state=${track.state}")
                try { track.release() } catch (_: Exception) {}
                null
            }
        } catch (e: Exception) {
            log("AudioTrack creation threw: ${e.message}")
            null
        }
    }

    /**
     * Does nothing without appContext; a denial is only logged and playback goes ahead.
     */
    private fun requestAudioFocus() {
        val ctx = appContext ?: return
        try {
            val am = ctx.getSystemService(Context.AUDIO_SERVICE) as AudioManager
            val result = am.requestAudioFocus(
                null, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN
            )
            val granted = result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED
            hasAudioFocus = granted
            log("Audio focus GAIN ${if (granted) "granted" else "DENIED ($result)"}")
        } catch (e: Exception) {
            log("Audio focus request failed: ${e.message}")
        }
    }

    private fun abandonAudioFocus() {
        if (!hasAudioFocus) return
        val ctx = appContext ?: return
        try {
            val am = ctx.getSystemService(Context.AUDIO_SERVICE) as AudioManager
            am.abandonAudioFocus(null)
        } catch (_: Exception) {}
        hasAudioFocus = false
    }

    /**
     * Waits on a background thread until the AudioTrack has played out the
     * written frames (or stalls / times out), then releases it and signals done.
     */
    private fun drainAudioPlayback() {
        // If no delta ever produced a track there is nothing to wait for, so the utterance
        // finishes at once.
        val track = audioTrack ?: run { finishSpeaking(); return }
        val id = session
        Thread {
            try {
                val maxWaitMs = 30_000L
                var lastHead = 0
                var unchangedMs = 0L

                // Total frames written (16-bit mono: 2 bytes per frame)
                val totalFrames = audioWritten / 2
                val silenceChunk = ByteArray(4800) // 100 ms of 24 kHz/16-bit mono
                var elapsedMs = 0L
                var keepAliveBytes = 0L

                // Polls every 50 ms for at most 30 s, leaving early on stop() or a newer speak().
                while (elapsedMs < maxWaitMs && !playbackAborted && id == session) {
                    val head = track.playbackHeadPosition

                    // Example: 96000 bytes written give 48000 frames, about 2 s at 24 kHz, so the
                    // loop ends once the head reaches 48000.
                    if (head >= totalFrames) {
                        lastHead = head
                        break
                    }

                    // Grows only while the head stands still, including the first poll at head 0;
                    // six unmoved polls reach the 300 ms limit.
                    if (head == lastHead) {
                        unchangedMs += 50
                    } else {
                        unchangedMs = 0
                    }

                    // Playhead stalled for 300 ms: feed silence to keep the track running.
                    val unchangedLimit = 300L
                    if (unchangedMs >= unchangedLimit) {
                        try {
                            val w = track.write(silenceChunk, 0, silenceChunk.size)
                            if (w > 0) keepAliveBytes += w
                        } catch (_: Exception) {}
                    }

                    // Keep-alive silence is not added to totalFrames; it only lets the head keep
                    // moving toward the target.
                    lastHead = head
                    Thread.sleep(50)
                    elapsedMs += 50
                }

                if (keepAliveBytes > 0) log("Keep-alive silence: $keepAliveBytes bytes")

                // Waits another 300 ms before the finally block tears the track down.
                Thread.sleep(300)
                log("Drained head=$lastHead total=$totalFrames")
            } catch (e: Exception) {
            } finally {
                // Runs even if waiting threw, so finishSpeaking releases the track and focus and
                // posts onDone, unless a newer speak() owns them by now.
                if (id == session) finishSpeaking()
            }
        }.start()
    }

    /** Shared teardown: pause, flush and release the track, then drop audio focus. */
    private fun stopAudioPlayback() {
        try { audioTrack?.pause() }
        catch (_: Exception) {}
        try { audioTrack?.flush() }
        catch (_: Exception) {}
        try { audioTrack?.release() }
        catch (_: Exception) {}
        audioTrack = null
        audioWritten = 0
        abandonAudioFocus()
    }

    private fun finishSpeaking() {
        // Error, failure and drain paths may each call this, but only the first call releases
        // resources and posts onDone.
        if (!isSpeaking) return
        isSpeaking = false
        // The utterance is over, whichever way: its socket and track are let go.
        try { webSocket?.close(1000, "done") } catch (_: Exception) {}
        webSocket = null
        stopAudioPlayback()
        // onDone is taken and cleared before posting, so it runs at most once and on the main
        // thread.
        val done = currentOnDone
        currentOnDone = null
        mainHandler.post { done?.invoke() }
    }

    private fun log(msg: String) {
        Log.d(TAG, msg)
        mainHandler.post { onLog?.invoke(msg) }
    }

    /**
     * Logs at error level, then forwards to onError on the main thread.
     */
    private fun postError(msg: String) {
        Log.e(TAG, msg)
        mainHandler.post { onError?.invoke(msg) }
    }
}
