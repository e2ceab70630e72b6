/*
 * Sends a chat history to a WebSocket endpoint and streams back text and base64 audio. chat builds
 * a fresh client and socket per call and sends one JSON "chat" message on open. It then routes
 * each incoming frame by its "type": text deltas go to onText, audio chunks go to the AudioPlayer,
 * "done" finishes, and "error" tears down. state moves from CONNECTING to PLAYING on the first
 * audio chunk, then to DONE or ERROR, and stop returns it to IDLE. Each listener captures its own
 * player instance and drops events once player no longer matches it. speak wraps chat with a
 * single user message and no system prompt.
 */
package com.ixvono.device.service

import android.util.Log

import java.net.URLEncoder
import java.util.concurrent.TimeUnit

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel

import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener

import org.json.JSONArray
import org.json.JSONObject

/**
 * 泊聆 TTS Service — 对接中转站 /api/tts WS。
 * 发送 {type:"chat", history:[{role,content}], voice, sysFull}，
 * 接收 {type:"text"} + {type:"audio"} + {type:"done"}。
 */
class TtsService {

    companion object {
        const val TAG = "TtsService"
        const val VOICE = "Tina"
        const val DEFAULT_TTS_HOST = "203.0.113.10"
        const val DEFAULT_TTS_PORT = 3000
        const val TTS_PATH = "/api/tts"
    }

    enum class State { IDLE, CONNECTING, PLAYING, DONE, ERROR }

    /**
     * Volatile because OkHttp listener threads write it while callers read it.
     */
    @Volatile var state: State = State.IDLE
        private set

    private var ws: WebSocket? = null
    /**
     * Volatile because listener threads compare it by identity with their captured instance to
     * decide whether an event still belongs to the current session.
     */
    @Volatile private var player: AudioPlayer? = null
    private var scope: CoroutineScope? = null

    /**
     * WS 对话 TTS。传全量 history 和 sysFull 给后端。
     * @param ttsBase wss://host:port/api/tts
     * @param history [{role:"user",content:"..."}, {role:"assistant",content:"..."}]
     * @param sysFull 完整系统提示词
     * @param voice 音色
     */
    fun chat(
        ttsBase: String = "wss://$DEFAULT_TTS_HOST:$DEFAULT_TTS_PORT$TTS_PATH",
        token: String = "",
        history: List<ChatMessage> = emptyList(),
        sysFull: String = "",
        voice: String = VOICE,
        onText: (String) -> Unit = {},
        onPlaying: () -> Unit = {},
        onDone: () -> Unit = {},
        onError: (String) -> Unit = {},
    ) {
        // Only a live session is torn down here; after DONE or ERROR, finish or cleanup has
        // already closed its socket.
        if (state == State.CONNECTING || state == State.PLAYING) stop()

        player = AudioPlayer()
        scope = CoroutineScope(Dispatchers.IO + SupervisorJob())
        state = State.CONNECTING

        // The token is form-encoded, so "a b&c" becomes "?token=a+b%26c"; ttsBase must not already
        // carry a query string, since "?" is appended directly.
        val url = if (token.isNotEmpty()) "$ttsBase?token=${URLEncoder.encode(token, "UTF-8")}" else ttsBase

        val client = OkHttpClient.Builder()
            .connectTimeout(30, TimeUnit.SECONDS)
            .readTimeout(120, TimeUnit.SECONDS)
            .build()

        val req = Request.Builder().url(url).build()
        // Logs ttsBase rather than url, so the token query is left out of the log.
        Log.i(TAG, "connect WS: $ttsBase")

        val p = player!!
        // A later chat or stop replaces player: from then on this socket's callbacks are ignored.
        ws = client.newWebSocket(req, object : WebSocketListener() {
            override fun onOpen(webSocket: WebSocket, response: Response) {
                // The resulting frame looks like
                // {"type":"chat","sysFull":"...","voice":"Tina","history":[{"role":"user","content":"..."}]}.
                val payload = JSONObject().apply {
                    put("type", "chat")
                    put("sysFull", sysFull)
                    put("voice", voice)
                    val hArr = JSONArray()
                    for (m in history) {
                        hArr.put(JSONObject().apply { put("role", m.role); put("content", m.content) })
                    }
                    put("history", hArr)
                }
                webSocket.send(payload.toString())
                Log.i(TAG, "chat sent history=${history.size}")
            }

            override fun onMessage(webSocket: WebSocket, text: String) {
                if (player === p) handleMessage(text, onText, onPlaying, onDone, onError, p)
            }

            override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
                Log.i(TAG, "WS closed $code $reason")
                // After a "done" frame this finish call is a no-op because state is already DONE;
                // if the server closes without "done", playback is still finished here and onDone
                // runs.
                if (player === p) finish(p, onDone, onError)
            }

            override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                Log.e(TAG, "WS failure: ${t.message}")
                if (player !== p) return
                state = State.ERROR
                onError("TTS连接失败: ${t.message}")
                cleanup(p)
            }
        })
    }

    /** 纯文本 speak（单轮 user 消息 history） */
    fun speak(
        text: String,
        ttsBase: String = "wss://$DEFAULT_TTS_HOST:$DEFAULT_TTS_PORT$TTS_PATH",
        token: String = "",
        onDone: () -> Unit = {},
        onError: (String) -> Unit = {},
    ) {
        chat(ttsBase, token, listOf(ChatMessage("user", text)), "", onDone = onDone, onError = onError)
    }

    private fun handleMessage(
        text: String,
        onText: (String) -> Unit,
        onPlaying: (() -> Unit)?,
        onDone: () -> Unit,
        onError: (String) -> Unit,
        p: AudioPlayer,
    ) {
        // Frames that are not valid JSON are dropped, and an unknown or missing type matches no
        // branch.
        val msg = try { JSONObject(text) } catch (_: Exception) { return }
        when (msg.optString("type")) {
            "text" -> {
                val delta = msg.optString("delta")
                if (delta.isNotEmpty()) onText(delta)
            }
            "audio" -> {
                val pcm = msg.optString("data")
                if (pcm.isNotEmpty()) {
                    // Only the first non-empty audio chunk moves CONNECTING to PLAYING, so
                    // onPlaying fires at most once per session.
                    if (state == State.CONNECTING) {
                        state = State.PLAYING
                        onPlaying?.invoke()
                    }
                    p.feedBase64(pcm)
                }
            }
            "done" -> finish(p, onDone, onError)
            "error" -> {
                val eMsg = msg.optString("message", "未知TTS错误")
                state = State.ERROR
                onError(eMsg)
                cleanup(p)
            }
        }
    }

    private fun finish(p: AudioPlayer, onDone: () -> Unit, onError: (String) -> Unit) {
        // The DONE/ERROR guard lets both a "done" frame and a later onClosed call this, with only
        // the first running p.finish.
        if (state == State.DONE || state == State.ERROR) return
        state = State.DONE
        // onDone is handed to p.finish as its callback, so when it runs depends on AudioPlayer; an
        // exception thrown by finish is reported through onError instead.
        try { p.finish { onDone() } } catch (e: Exception) { onError("播放结束异常: ${e.message}") }
        closeWs()
    }

    private fun cleanup(p: AudioPlayer) { p.stop(); closeWs(); scope?.cancel(); scope = null }
    private fun closeWs() { try { ws?.close(1000, "stop") } catch (_: Exception) {}; ws = null }

    fun stop() {
        // Clearing player makes every listener from the old socket fail its identity check.
        state = State.IDLE; closeWs(); player?.stop(); player = null; scope?.cancel(); scope = null
    }
}
