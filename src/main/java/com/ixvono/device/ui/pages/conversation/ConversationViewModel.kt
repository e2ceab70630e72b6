/*
 * Drives the conversation screen by keeping one UiState flow that the UI reads, filled from typed
 * or recorded text, glasses voice turns, and picked or captured images. Glasses wake events and
 * the phone microphone both open a GlassRealtimeClient session through startRealtimeTurn. Typed
 * text goes through queryAiWithRealtime, which opens its own session and falls back to AiService
 * streaming chat if that session is not ready within about four seconds. Streamed AI text collects
 * in pendingAiText and is mirrored into one growing bubble at streamingMsgIndex; every path shares
 * both, and they are reset when a turn starts and when it finishes. BLE connection flows from the
 * application trigger device activation and glasses pipeline attachment, and onCleared tears the
 * pipeline, recorder, player and session down.
 */
package com.ixvono.device.ui.pages.conversation

import android.app.Application
import android.content.Context
import android.net.Uri
import android.util.Base64
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.ixvono.device.IxvonoApp
import com.ixvono.device.device.ble.BleManager.State as BleState
import com.ixvono.device.device.glass.GlassAiManager
import com.ixvono.device.protocol.esp32.Esp32Action
import com.ixvono.device.service.AiService
import com.ixvono.device.service.AsrService
import com.ixvono.device.service.AudioRecorder
import com.ixvono.device.service.ChatMessage
import com.ixvono.device.service.GlassRealtimeClient
import com.ixvono.device.service.GlassTtsPlayer
import java.io.File
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking

/**
 * Owns the conversation state for one screen instance and sets the application's
 * isConversationActive flag on entry and clears it in onCleared.
 */
class ConversationViewModel(app: Application) : AndroidViewModel(app) {

    companion object {
        const val TAG = "ConvVM"

        /** Fallback Qwen API key used when no key is stored on the device. */
        private const val DEFAULT_API_KEY = "YOUR_QWEN_API_KEY"
    }

    /**
     * The Application must be a IxvonoApp, or this cast throws when the ViewModel is constructed.
     */
    private val appCtx = app as IxvonoApp
    /**
     * Created lazily on first use, so the services cost nothing until a chat, image or
     * transcription request actually needs them.
     */
    private val aiService by lazy { AiService(appCtx.transcriptRepo) }
    private val asrService by lazy { AsrService() }
    /**
     * Built on demand by ensureTtsPlayer and kept afterwards, so the API key it was given at
     * creation stays in use for its lifetime.
     */
    private var ttsPlayer: GlassTtsPlayer? = null
    /**
     * Public so the screen can reach the recorder; the recording, realtime and meeting paths here
     * all call cancel on this one instance.
     */
    val audioRecorder by lazy { AudioRecorder(appCtx) }
    /**
     * Set before the first activation request, so only one activation is attempted per ViewModel,
     * whether that request succeeds or fails.
     */
    private var activationTried = false

    /** Active AI query job — cancelled when a new message is sent. */
    private var activeJob: Job? = null

    /**
     * At most one session is held; each path that replaces it disconnects the previous one first,
     * and error, overdue and stop paths set it back to null.
     */
    private var realtimeClient: GlassRealtimeClient? = null

    /** Ensures the glass AI pipeline is attached only once. */
    private var glassAiAttached = false

    private var aiType = AiService.Type.QWEN
    /**
     * Role-tagged turns passed to the fallback streaming chat; trimHistory caps it at 40 entries
     * after every add.
     */
    private val chatHistory = mutableListOf<ChatMessage>()

    private val _uiState = MutableStateFlow(UiState())
    val uiState: StateFlow<UiState> = _uiState.asStateFlow()

    // ---- Glasses voice pipeline (wake 0x97 + decoded PCM audio) ----
    private val glassAi = GlassAiManager()

    /** AI response text accumulator during a glasses turn. */
    private val pendingAiText = StringBuilder()
    /** Index of the in-progress AI bubble in state.messages. */
    private var streamingMsgIndex = -1

    /**
     * Lines joined with newlines into the instructions text given to every GlassRealtimeClient
     * created here, for both voice and typed turns.
     */
    private val glassSystemPrompt = listOf(
        "你是智能眼镜上的AI语音助手，用自然、清晰的中文回答用户问题。回答原则：",
        "1. 先理清用户的问题和需要哪些信息；涉及事实、时效、数据时，主动联网查证后再回答；",
        "2. 回答要完整、准确、有条理，把用户需要知道的说清楚，不要敷衍或一句话带过，也不必刻意压短；",
        "3. 没有把握的要明确说明，绝不编造；",
        "4. 语言口语化、自然，便于聆听，但不啰嗦。",
    ).joinToString("\n")

    /**
     * Both collectors run in viewModelScope, so they stop when the ViewModel is cleared.
     */
    init {
        // Mark conversation as active on entry.
        appCtx.isConversationActive = true
        Log.i(TAG, "ConversationViewModel init: isConversationActive = true")
        // Runs before the BLE collectors start; it launches its own coroutine, so it does not
        // delay them.
        loadTodaySummary()

        // Observe ESP32 BLE connection state
        viewModelScope.launch {
            appCtx.esp32Ble.state.collect { state ->
                val connected = state == BleState.CONNECTED
                _uiState.update { it.copy(bleConnected = connected) }
                if (connected) {
                    Log.i(TAG, "ESP32 BLE connected → attempting device activation")
                    // Called on every CONNECTED emission, but tryActivateDevice returns at once
                    // after its first run, so reconnects do not repeat activation.
                    tryActivateDevice()
                }
            }
        }

        // Observe glasses BLE connection state
        viewModelScope.launch {
            appCtx.glassBle.state.collect { state ->
                val connected = state == BleState.CONNECTED
                _uiState.update { it.copy(glassConnected = connected) }
                if (connected) {
                    // Each reconnect calls this again; the glassAiAttached guard keeps the frames
                    // from being attached more than once.
                    attachGlassAi()
                }
            }
        }
    }

    /**
     * Returns the cached player or builds one, wires its log and error callbacks, and caches it,
     * so callbacks are set only once. TTS errors land in UiState.error with a "TTS: " prefix.
     */
    private fun ensureTtsPlayer(): GlassTtsPlayer {
        return ttsPlayer ?: GlassTtsPlayer(
            resolveApiKey()
        ).also { p ->
            p.appContext = getApplication()
            p.onLog = { msg -> Log.d(TAG, "[TTS] $msg") }
            p.onError = { msg ->
                _uiState.update { it.copy(error = "TTS: $msg") }
            }
            ttsPlayer = p
        }
    }

    /** Fetch the stored Qwen API key. Returns the default key if none is stored
     *  or the lookup fails. */
    private fun resolveApiKey(): String {
        // runBlocking holds the calling thread until the repository lookup returns. A thrown
        // exception and a null result both end in DEFAULT_API_KEY.
        return try {
            runBlocking {
                appCtx.deviceRepo.getQwenApiKey()
            }
        } catch (_: Exception) {
            null
        } ?: DEFAULT_API_KEY
    }

    /** Wire the glasses BLE frames into a realtime AI pipeline. Only the first
     *  call attaches; later calls return immediately. */
    private fun attachGlassAi() {
        if (glassAiAttached) return
        glassAiAttached = true

        // The manager reads the glasses frames and connection state directly; the callbacks below
        // are the only way its events reach this ViewModel.
        glassAi.attach(appCtx.glassBle.frames, appCtx.glassBle.state)
        glassAi.onWake = {
            Log.i(TAG, "★ Glasses wake (0x97) — starting AI turn")
            startRealtimeTurn()
        }
        // Decoded audio is dropped while no realtime session exists, because of the safe call on
        // realtimeClient.
        glassAi.onDecodedPcm = { pcm ->
            realtimeClient?.sendAudio(pcm)
        }
        // Speech ended → show THINKING until the server responds.
        glassAi.onSpeechEnd = {
            Log.i(TAG, "Glasses speech ended (0x99) — waiting for server VAD")
            _uiState.update { it.copy(realtimeState = RealtimeState.THINKING) }
        }
        // Observe glass AI state
        viewModelScope.launch {
            // RECOGNIZING and THINKING both map to THINKING. Every non-IDLE manager state also
            // marks glass mode active, so the flag clears only when the manager returns to IDLE.
            glassAi.state.collect { gs ->
                Log.d(TAG, "Glass AI state: $gs")
                val realtimeState = when (gs) {
                    GlassAiManager.State.IDLE -> RealtimeState.IDLE
                    GlassAiManager.State.LISTENING -> RealtimeState.LISTENING
                    GlassAiManager.State.RECOGNIZING -> RealtimeState.THINKING
                    GlassAiManager.State.THINKING -> RealtimeState.THINKING
                    GlassAiManager.State.SPEAKING -> RealtimeState.SPEAKING
                }
                _uiState.update {
                    it.copy(
                        isGlassModeActive = gs != GlassAiManager.State.IDLE,
                        realtimeState = realtimeState
                    )
                }
            }
        }
    }

    /** One AI turn: reuse a ready realtime session, or preconnect a fresh one,
     *  and wire its callbacks. */
    private fun startRealtimeTurn() {
        // Clearing here keeps text from a previous turn out of the new bubble; index -1 makes the
        // first delta open a fresh bubble.
        pendingAiText.clear()
        streamingMsgIndex = -1
        _uiState.update { it.copy(realtimeActive = true) }

        // Reuse existing realtime client if it's still ready
        val existing = realtimeClient
        // A ready session is kept and only rewired. Rewiring replaces any onResponseDone override
        // that queryAiWithRealtime installed, so the voice-turn completion handler applies again.
        if (existing != null && existing.ready) {
            Log.i(TAG, "Reusing realtime session")
            wireRealtimeCallbacks(existing)
            return
        }

        // Create and prepare fresh
        realtimeClient?.disconnect()
        // serverVad is not passed here, so the client's default applies. Typed turns pass false
        // explicitly.
        val client = GlassRealtimeClient(
            apiKey = resolveApiKey(),
            instructions = glassSystemPrompt,
            voice = "Tina",
        )
        client.appContext = getApplication()
        // preconnect is called before the callbacks are wired, and the turn does not wait for
        // readiness; startRealtime polls ready itself.
        client.preconnect()
        realtimeClient = client
        wireRealtimeCallbacks(client)
    }

    /**
     * Installs the shared handlers on a session; any handler set earlier on the same client is
     * overwritten. Voice turns use all of them as installed, while typed turns replace
     * onResponseDone afterwards.
     */
    private fun wireRealtimeCallbacks(client: GlassRealtimeClient) {
        // User transcript arrives as a background event — add to chat history
        client.onUserTranscript = { text ->
            Log.i(TAG, "Realtime transcript: \"$text\"")
            _uiState.update {
                // Only the displayed message list gets the transcript; chatHistory is not changed
                // by this callback.
                it.copy(messages = it.messages + MessageUi(System.currentTimeMillis(), Role.USER, text))
            }
        }

        // AI text deltas — accumulate and stream to in-progress bubble
        client.onAiTextDelta = { delta ->
            pendingAiText.append(delta)
            updateStreamingBubble(pendingAiText.toString())
        }

        // ★ Realtime state indicators
        client.onSpeechStarted = {
            _uiState.update { it.copy(realtimeState = RealtimeState.LISTENING) }
        }
        // Together with onSpeechStarted, this lets the server's speech events move the indicator
        // between LISTENING and THINKING.
        client.onSpeechStopped = {
            _uiState.update { it.copy(realtimeState = RealtimeState.THINKING) }
        }
        // Saves a non-empty reply to history and frees the text buffer at once, then shows
        // SPEAKING until the client finishes playing queued audio.
        client.onResponseDone = {
            Log.i(TAG, "Realtime done: ${pendingAiText.length} chars")
            // Save AI reply to chat history
            if (pendingAiText.isNotEmpty()) {
                val reply = pendingAiText.toString()
                chatHistory.add(ChatMessage("assistant", reply))
                trimHistory()
            }
            pendingAiText.clear()
            streamingMsgIndex = -1
            _uiState.update { it.copy(realtimeState = RealtimeState.SPEAKING) }
            // Wait for audio playback to drain, THEN reset state
            client.drainAudioPlayback {
                // Runs only after playback drains, so the turn stays active and the glasses
                // manager is not reset while audio is still playing.
                _uiState.update {
                    it.copy(
                        realtimeActive = false,
                        realtimeState = RealtimeState.IDLE,
                    )
                }
                // Resetting the manager here lets the next glasses wake start a new turn.
                glassAi.reset()
            }
        }
        // Shows a failure bubble only if no AI text streamed yet, so a partial reply is left on
        // screen instead of being followed by an error bubble.
        client.onError = { msg ->
            Log.e(TAG, "Realtime error: $msg")
            if (pendingAiText.isEmpty()) {
                // The message is built from the server's error text appended to a fixed Chinese
                // prefix.
                _uiState.update {
                    it.copy(messages = it.messages + MessageUi(System.currentTimeMillis(), Role.AI, "对话失败: $msg"))
                }
            }
            pendingAiText.clear()
            streamingMsgIndex = -1
            // Reset so next glasses press starts a fresh session
            realtimeClient?.disconnect()
            realtimeClient = null
            _uiState.update {
                it.copy(
                    isLoading = false,
                    realtimeActive = false,
                    realtimeState = RealtimeState.IDLE,
                )
            }
            glassAi.reset()
        }
        // Reached when the client reports the account as overdue: it always adds a fixed notice,
        // then drops the session and resets the same flags as onError.
        client.onOverdue = {
            _uiState.update {
                it.copy(messages = it.messages + MessageUi(System.currentTimeMillis(), Role.AI, "账号欠费，请充值后再试。"))
            }
            pendingAiText.clear()
            realtimeClient?.disconnect()
            realtimeClient = null
            _uiState.update {
                it.copy(
                    isLoading = false,
                    realtimeActive = false,
                    realtimeState = RealtimeState.IDLE,
                )
            }
            glassAi.reset()
        }
        // Client log lines are forwarded at debug level under this ViewModel's tag.
        client.onLog = { msg -> Log.d(TAG, "Realtime: $msg") }
    }

    /** Update the growing AI bubble with streamed text. */
    private fun updateStreamingBubble(text: String) {
        // The first delta records the new bubble's position as the current list size, then
        // appends. With two messages already shown, index becomes 2 and later deltas overwrite
        // messages[2]. If the list has shrunk below that index, for example after
        // clearConversation, the state is left as is.
        _uiState.update { state ->
            if (streamingMsgIndex < 0) {
                // First delta — add a new AI bubble
                streamingMsgIndex = state.messages.size
                state.copy(
                    messages = state.messages + MessageUi(System.currentTimeMillis(), Role.AI, text)
                )
            } else if (streamingMsgIndex < state.messages.size) {
                // Update existing bubble
                val msgs = state.messages.toMutableList()
                // The whole accumulated text is written each time, not the delta, so the bubble
                // always equals pendingAiText.
                msgs[streamingMsgIndex] = msgs[streamingMsgIndex].copy(text = text)
                state.copy(messages = msgs)
            } else {
                state
            }
        }
    }

    /**
     * Fills the today counters once, on ViewModel creation; any repository failure leaves the
     * defaults of 0 and an empty preview.
     */
    private fun loadTodaySummary() {
        viewModelScope.launch {
            try {
                val count = appCtx.transcriptRepo.countToday().toInt()
                // The preview is limited to 500 characters by the maxTotal argument.
                val preview = appCtx.transcriptRepo.buildTodayContextString(maxTotal = 500)
                _uiState.update {
                    it.copy(todayTranscriptCount = count, todayContextPreview = preview)
                }
            } catch (_: Exception) {}
        }
    }

    fun onInputChanged(text: String) {
        // Typing also clears any shown error.
        _uiState.update { it.copy(inputText = text, error = null) }
    }

    fun sendMessage() {
        val text = _uiState.value.inputText.trim()
        // Blank or whitespace-only input is ignored and left in the field; otherwise the trimmed
        // text is sent.
        if (text.isBlank()) return
        sendTextAsUser(text)
    }

    /** Push a user utterance to the chat and ask the current AI. */
    fun sendTextAsUser(text: String) {
        val userMsg = MessageUi(System.currentTimeMillis(), Role.USER, text)
        // The user turn enters history before the query starts, so the fallback chat sees it as
        // the last message.
        chatHistory.add(ChatMessage("user", text))
        trimHistory()
        _uiState.update {
            it.copy(
                messages = it.messages + userMsg,
                inputText = "",
                isLoading = true,
                streamingText = "",
                error = null,
            )
        }

        // Cancelling the previous job ends a fallback chat still streaming. A realtime session
        // already handed its text keeps its callbacks until queryAiWithRealtime disconnects it on
        // the next turn.
        activeJob?.cancel()
        activeJob = viewModelScope.launch {
            queryAiWithRealtime(text)
        }
    }

    /** Send the text over a fresh realtime session; falls back to plain streaming
     *  chat if the session is not ready in time. */
    private suspend fun queryAiWithRealtime(text: String) {
        // Same reset as a voice turn; stopping TTS first keeps a replayed reply from overlapping
        // the new answer.
        pendingAiText.clear()
        streamingMsgIndex = -1
        stopTts()

        // ★ Fresh session per turn
        val client = GlassRealtimeClient(
            apiKey = resolveApiKey(),
            instructions = glassSystemPrompt,
            voice = "Tina",
            serverVad = false,
        )
        // The new session becomes the current one before wiring, so the shared onError and
        // onOverdue handlers disconnect this session.
        client.appContext = getApplication()
        realtimeClient?.disconnect()
        realtimeClient = client

        // Wire callbacks to UI
        wireRealtimeCallbacks(client)

        // Override onResponseDone to clear isLoading after drain
        client.onResponseDone = {
            Log.i(TAG, "Text Q&A done: ${pendingAiText.length} chars")
            if (pendingAiText.isNotEmpty()) {
                // Same history save as the voice handler. This version also clears isLoading and,
                // after playback drains, disconnects the session instead of resetting the glasses
                // manager.
                val reply = pendingAiText.toString()
                chatHistory.add(ChatMessage("assistant", reply))
                trimHistory()
            }
            pendingAiText.clear()
            streamingMsgIndex = -1
            _uiState.update { it.copy(isLoading = false, realtimeState = RealtimeState.SPEAKING) }
            client.drainAudioPlayback {
                _uiState.update {
                    it.copy(
                        isLoading = false,
                        realtimeState = RealtimeState.IDLE,
                    )
                }
                // Each typed turn's session ends here, so the next typed message always builds a
                // new one.
                client.disconnect()
            }
        }

        // Readiness is checked before each 200 ms sleep, so a ready session breaks out
        // immediately; at most 20 sleeps give the 4 second limit.
        client.preconnect()
        // Wait for session ready, then send text
        for (wait in 0 until 20) { // up to 4 seconds
            if (client.ready) break
            delay(200)
        }
        if (client.ready) {
            // The session receives only this text plus its instructions; isLoading stays true
            // until onResponseDone or onError clears it.
            client.sendTextInput(text)
            return
        } else {
            // After 20 checks with no ready session, control drops to the streaming fallback below
            // while the unready session remains current until the final disconnect.
            Log.w(TAG, "realtime not ready — fallback to plain chat")
        }

        // Fallback: plain streaming chat (no audio)
        val apiKey = try { appCtx.deviceRepo.getQwenApiKey() } catch (_: Exception) { null }
        try {
            // Unlike resolveApiKey, the key here may be null when none is stored or the lookup
            // fails; it is passed through as is.
            val reply = aiService.chatStream(
                history = chatHistory.toList(),
                type = aiType,
                onDelta = { delta ->
                    pendingAiText.append(delta)
                    updateStreamingBubble(pendingAiText.toString())
                },
                apiKey = apiKey
            )
            // The returned full reply is what enters history; the streamed deltas only feed the
            // bubble.
            chatHistory.add(ChatMessage("assistant", reply))
            trimHistory()
        } catch (e: CancellationException) {
            // A newer message cancelled this turn; its text buffer and loading flag are the new turn's.
            throw e
        } catch (e: Exception) {
            // Other failures are shown with the message cut to 80 characters, and execution
            // continues to the cleanup below.
            _uiState.update { it.copy(error = "AI异常: ${e.message?.take(80)}") }
        }
        // Runs after success or a non-cancellation error, so the loading flag and the unready
        // session are always released on those paths.
        pendingAiText.clear()
        streamingMsgIndex = -1
        _uiState.update { it.copy(isLoading = false) }
        client.disconnect()
    }

    /** AudioRecorder finished → ASR transcription. isLoading is NOT touched here —
     *  sendTextAsUser sets it when the actual AI query begins. */
    fun onRecordingStopped(wavFile: File?) {
        // A null, missing or too-short file returns to IDLE without an error. Any file under 44
        // bytes, the size of a standard WAV header, can hold no audio.
        if (wavFile == null || !wavFile.exists() || wavFile.length() < 44L) {
            _uiState.update { it.copy(recordState = RecordState.IDLE) }
            return
        }
        _uiState.update { it.copy(recordState = RecordState.TRANSCRIBING) }
        viewModelScope.launch {
            // A failed or empty key lookup falls back to DEFAULT_API_KEY below.
            val apiKey = try { appCtx.deviceRepo.getQwenApiKey() } catch (_: Exception) { null }
            try {
                val transcript = asrService.transcribe(
                    wavFile,
                    apiKey = apiKey ?: DEFAULT_API_KEY,
                )
                if (transcript.isNotBlank()) {
                    _uiState.update { it.copy(recordState = RecordState.IDLE) }
                    // A non-blank transcript goes through the same path as typed text, which then
                    // sets isLoading.
                    sendTextAsUser(transcript)
                } else {
                    // An empty result is shown as an error rather than sent, and recording returns
                    // to IDLE.
                    _uiState.update { it.copy(error = "转写结果为空", recordState = RecordState.IDLE) }
                }
            } catch (e: Exception) {
                _uiState.update { it.copy(error = "转写失败: ${e.message?.take(80)}", recordState = RecordState.IDLE) }
            }
        }
    }

    /** Re-play the last AI reply through the glasses speaker. */
    fun speakLastReply() {
        // Returns silently when there is no AI message yet.
        val lastAi = _uiState.value.messages.lastOrNull { it.role == Role.AI } ?: return
        speakText(lastAi.text)
    }

    fun speakText(text: String) {
        if (text.isBlank()) return
        // A second request while audio plays is dropped, not queued.
        if (_uiState.value.ttsPlaying) return // already playing
        _uiState.update { it.copy(ttsPlaying = true) }
        // The completion callback clears ttsPlaying, so a later speakText call can play again.
        ensureTtsPlayer().speak(text) {
            _uiState.update { it.copy(ttsPlaying = false) }
        }
    }

    fun stopTts() {
        // ttsPlaying is cleared even when no player was ever built.
        ttsPlayer?.stop()
        _uiState.update { it.copy(ttsPlaying = false) }
    }

    /** Start a realtime turn, same as a glasses wake; the phone's microphone feeds it once the session is ready. */
    fun startRealtime() {
        // Sets realtimeActive true and may start a new connection; CONNECTING is shown until the
        // session reports ready.
        startRealtimeTurn()
        _uiState.update { it.copy(realtimeState = RealtimeState.CONNECTING) }
        viewModelScope.launch {
            // Polls every 100 ms while a session exists but is not ready. If realtimeClient
            // becomes null, the loop exits and the check below returns.
            while (realtimeClient?.ready == false) delay(100)
            // Catches a stopRealtime call made while waiting, so the microphone is not started for
            // a turn that has ended.
            if (realtimeClient == null || !_uiState.value.realtimeActive) return@launch
            _uiState.update { it.copy(realtimeState = RealtimeState.LISTENING) }
            try {
                // The mic runs while the turn does (stopRealtime cancels it too).
                audioRecorder.start(onChunk = { pcm ->
                    if (_uiState.value.realtimeActive) realtimeClient?.sendAudio(to24k(pcm)) else audioRecorder.cancel()
                })
            } catch (e: Exception) {
                // Recorder start failures are shown with the message cut to 60 characters; the
                // turn itself is left active.
                _uiState.update { it.copy(error = "录音异常: ${e.message?.take(60)}") }
            }
        }
    }

    /** The recorder's 16 kHz PCM at the 24 kHz the realtime session hears (GlassOpusDecoder's rate). */
    private fun to24k(pcm: ByteArray): ByteArray {
        // Output sample count is input samples × 3/2, taken from byte pairs, so a trailing odd
        // byte is ignored. For 640 input bytes, n = 320 × 3 / 2 = 480 samples, giving 960 output
        // bytes.
        val n = pcm.size / 2 * 3 / 2
        // Output sample i copies input sample i × 2 / 3 (integer division), so indices 0,1,2,3,4,5
        // read inputs 0,0,1,2,2,3: every second input sample is written twice.
        return ByteArray(n * 2).also { out ->
            for (i in 0 until n) { val j = i * 2 / 3 * 2; out[2 * i] = pcm[j]; out[2 * i + 1] = pcm[j + 1] }
        }
    }

    fun stopRealtime() {
        // The microphone is cancelled first so no more chunks reach the session being
        // disconnected.
        audioRecorder.cancel()
        realtimeClient?.disconnect()
        realtimeClient = null
        // Resets the glasses manager too, so a turn started by a glasses wake is also ended.
        glassAi.reset()
        _uiState.update { it.copy(realtimeActive = false, realtimeState = RealtimeState.IDLE) }
    }

    /**
     * realtimeActive alone decides the direction.
     */
    fun toggleRealtime() {
        if (_uiState.value.realtimeActive) {
            stopRealtime()
        } else {
            startRealtime()
        }
    }

    /**
     * Meeting state flips even without BLE; the ESP32 command is sent only while bleConnected is
     * true.
     */
    fun toggleMeetingMode() {
        val app = getApplication<IxvonoApp>()
        val bleReady = _uiState.value.bleConnected
        if (_uiState.value.meetingActive) {
            Log.i(TAG, "退出会议模式 → STOP_MEETING (BLE=$bleReady)")
            if (bleReady) app.esp32Ble.sendCommand(Esp32Action.STOP_MEETING)
            _uiState.update { it.copy(meetingActive = false) }
        } else {
            if (_uiState.value.recordState == RecordState.RECORDING) {
                // An ongoing manual recording is cancelled before entering meeting mode, and
                // recordState is forced to IDLE below.
                audioRecorder.cancel()
            }
            Log.i(TAG, "进入会议模式 → START_MEETING (BLE=$bleReady)")
            if (bleReady) app.esp32Ble.sendCommand(Esp32Action.START_MEETING)
            _uiState.update { it.copy(meetingActive = true, recordState = RecordState.IDLE) }
        }
    }

    fun setAiType(type: AiService.Type) {
        // aiType is only read by the fallback streaming chat in queryAiWithRealtime.
        aiType = type
        // Reset chat history when switching model
        chatHistory.clear()
        // Unlike clearConversation, any shown error is kept.
        _uiState.update { it.copy(messages = emptyList()) }
    }

    fun clearConversation() {
        // Clears both history and the display; a bubble still streaming has its index left past
        // the list end, so its further deltas are ignored by updateStreamingBubble.
        chatHistory.clear()
        _uiState.update { it.copy(messages = emptyList(), error = null) }
    }

    fun dismissError() {
        _uiState.update { it.copy(error = null) }
    }

    /** Capture a photo from the glasses camera via BLE and continue the conversation. */
    fun captureGlassPhoto() {
        // The check uses the last glasses state seen by the init collector.
        val connected = _uiState.value.glassConnected
        if (!connected) {
            _uiState.update { it.copy(error = "眼镜未连接") }
            return
        }
        viewModelScope.launch {
            try {
                val msg = MessageUi(System.currentTimeMillis(), Role.SYSTEM, "眼镜拍照中...")
                // The progress message is added as the last entry so it can be replaced by
                // dropLast below; on failure it stays in the list.
                _uiState.update { it.copy(messages = it.messages + msg, isLoading = true) }

                // A null or missing file ends the attempt with a retry error and clears isLoading.
                val photoFile = appCtx.glassPhotoService.captureViaBle()
                if (photoFile == null || !photoFile.exists()) {
                    _uiState.update { it.copy(error = "拍照失败，请重试", isLoading = false) }
                    return@launch
                }

                val jpegBytes = photoFile.readBytes()
                // NO_WRAP keeps the Base64 text on one line with no line breaks.
                val b64 = Base64.encodeToString(jpegBytes, Base64.NO_WRAP)

                val userMsg = MessageUi(System.currentTimeMillis(), Role.USER, "[眼镜拍照]")
                // Replaces whatever is the last message at this point with the user marker.
                _uiState.update { it.copy(messages = it.messages.dropLast(1) + userMsg) }

                // The image request and its reply are not added to chatHistory, so the fallback
                // chat does not see them.
                val reply = aiService.sendImageMessage(b64, "image/jpeg")

                val aiMsg = MessageUi(System.currentTimeMillis(), Role.AI, reply)
                _uiState.update {
                    it.copy(messages = it.messages + aiMsg, isLoading = false)
                }
                Log.i(TAG, "Glass photo processed (BLE): ${photoFile.name} (${photoFile.length()} bytes)")
            } catch (e: Exception) {
                Log.e(TAG, "Glass photo capture failed", e)
                _uiState.update { it.copy(error = "拍照失败: ${e.message?.take(60)}", isLoading = false) }
            }
        }
    }

    /** Process an image or file the user picked from storage and send it to the AI. */
    fun onFilePicked(context: Context, uri: Uri) {
        viewModelScope.launch {
            try {
                // A null input stream ends the coroutine silently, without a message or error.
                val bytes = context.contentResolver.openInputStream(uri)?.use { it.readBytes() } ?: return@launch
                // An unknown content type is treated as a JPEG image.
                val mime = context.contentResolver.getType(uri) ?: "image/jpeg"
                val b64 = Base64.encodeToString(bytes, Base64.NO_WRAP)
                val isImage = mime.startsWith("image/")

                val userMsg = MessageUi(System.currentTimeMillis(), Role.USER, if (isImage) "[图片]" else "[文件: ${uri.lastPathSegment}]")
                _uiState.update { it.copy(messages = it.messages + userMsg, isLoading = true) }

                // Images go to sendImageMessage with their own MIME type; every other type goes to
                // a QWEN chat with a single fixed Chinese user prompt.
                val reply = if (isImage) {
                    aiService.sendImageMessage(b64, mime)
                } else {
                    aiService.chat(
                        messages = listOf(
                            ChatMessage(
                                role = "user",
                                content = "请分析以下文件内容"
                            )
                        ),
                        type = AiService.Type.QWEN
                    )
                }

                val aiMsg = MessageUi(System.currentTimeMillis(), Role.AI, reply)
                _uiState.update { it.copy(messages = it.messages + aiMsg, isLoading = false) }
            } catch (e: Exception) {
                Log.e(TAG, "Picked file processing failed", e)
                _uiState.update { it.copy(error = "图片处理失败: ${e.message?.take(60)}", isLoading = false) }
            }
        }
    }

    /**
     * Drops from the front, so the oldest turns go first: with 41 entries, the first one is
     * removed and the newest 40 remain.
     */
    private fun trimHistory() {
        // Keep last 40 messages to avoid context window overflow
        while (chatHistory.size > 40) chatHistory.removeAt(0)
    }

    private suspend fun tryActivateDevice() {
        if (activationTried) return
        // Marked before the network call, so a failed or thrown request is not retried in this
        // ViewModel.
        activationTried = true
        try {
            val resp = appCtx.backendApi.activateDevice()
            // The key is stored only when the response code is 0 and a key is present; any other
            // response or exception changes nothing.
            if (resp.code == 0 && resp.data?.apiKey != null) {
                appCtx.deviceRepo.setQwenApiKey(resp.data.apiKey)
                Log.i(TAG, "Device activated, API key assigned: ${resp.data.keyAssigned}")
            }
        } catch (_: Exception) {
        }
    }

    /** Toggle recording of user speech. Uses server ASR for transcription. */
    fun toggleRecording() {
        // A second toggle while recording cancels the recorder and returns to IDLE without
        // transcribing.
        if (_uiState.value.recordState == RecordState.RECORDING) {
            audioRecorder.cancel()
            _uiState.update { it.copy(recordState = RecordState.IDLE) }
        } else {
            _uiState.update { it.copy(recordState = RecordState.RECORDING) }
            viewModelScope.launch {
                try {
                    // stop is called once start returns, after 3 000 ms of silence.
                    audioRecorder.start(
                        onChunk = {},
                        onSilence = {},
                        silenceThresholdMs = 3_000L,
                    )
                    // The returned file is checked against the same 44-byte minimum used in
                    // onRecordingStopped before it is handed over.
                    val wavFile = audioRecorder.stop()
                    if (wavFile != null && wavFile.exists() && wavFile.length() >= 44L) {
                        onRecordingStopped(wavFile)
                    } else {
                        _uiState.update { it.copy(recordState = RecordState.IDLE) }
                    }
                } catch (e: Exception) {
                    _uiState.update { it.copy(error = "录音异常: ${e.message?.take(60)}", recordState = RecordState.IDLE) }
                }
            }
        }
    }

    /**
     * Shuts down playback, recording, the session and the glasses pipeline, and clears the flag
     * set in init.
     */
    override fun onCleared() {
        super.onCleared()
        appCtx.isConversationActive = false
        Log.i(TAG, "ConversationViewModel cleared: isConversationActive = false")
        ttsPlayer?.stop()
        audioRecorder.cancel()
        realtimeClient?.disconnect()
        glassAi.detach()
    }

    // ---- Models ----

    enum class Role { USER, AI, SYSTEM }

    /**
     * CONNECTING is set only by startRealtime while it waits for the session to become ready.
     */
    enum class RealtimeState { IDLE, CONNECTING, LISTENING, THINKING, SPEAKING, ERROR }
    enum class RecordState { IDLE, RECORDING, TRANSCRIBING }

    /**
     * Every call site shown passes the creation time in milliseconds as id; timestamp takes its
     * own clock reading when omitted.
     */
    data class MessageUi(
        val id: Long,
        val role: Role,
        val text: String,
        val timestamp: Long = System.currentTimeMillis(),
    )

    /**
     * One immutable snapshot for the screen; every change here goes through _uiState.update with
     * copy, so each field keeps its value until a path sets it.
     */
    data class UiState(
        val messages: List<MessageUi> = emptyList(),
        val inputText: String = "",
        val todayTranscriptCount: Int = 0,
        val todayContextPreview: String = "",
        val bleConnected: Boolean = false,
        val glassConnected: Boolean = false,
        val isLoading: Boolean = false,
        val streamingText: String = "",
        val error: String? = null,
        val recordState: RecordState = RecordState.IDLE,
        val ttsPlaying: Boolean = false,
        val transcribedText: String = "",
        val realtimeActive: Boolean = false,
        val realtimeState: RealtimeState = RealtimeState.IDLE,
        val realtimeUserText: String = "",
        val realtimeAiText: String = "",
        val meetingActive: Boolean = false,
        val isGlassModeActive: Boolean = false,
    )
}
