package com.ixvono.device.device.glass

import android.util.Log
import com.ixvono.device.protocol.glass.Ac55ParsedFrame
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * Drives the glasses' AI voice session from the AC55 frame stream.
 *
 * Architecture
 * - Subscribes to a flow of parsed AC55 frames.
 * - AI_START (0x97) is the wake event (debounced).
 * - On wake: creates a new Opus decoder, enters LISTENING state.
 * - Decodes Opus PCM_DATA (0x46) frames, runs local RMS VAD, buffers & flushes
 *   PCM in small batches; a long run of silence after speech, or PCM_END (0x99),
 *   ends listening.
 * - PCM_CANCEL (0x49/0x51) hard-resets to IDLE.
 */
class GlassAiManager {

    /** Called on the main thread when the wake event is received. */
    var onWake: (() -> Unit)? = null

    /** Called on the main thread when end-of-speech is detected (silence or PCM_END). */
    var onSpeechEnd: (() -> Unit)? = null

    /** Called with decoded PCM s16le chunks, on the frame collecting thread. */
    var onDecodedPcm: ((ByteArray) -> Unit)? = null

    enum class State { IDLE, LISTENING, RECOGNIZING, THINKING, SPEAKING }

    private val _state = MutableStateFlow(State.IDLE)
    val state: StateFlow<State> = _state

    /** Synchronously readable copy of [state] for the frame handler. */
    @Volatile private var currentState: State = State.IDLE
    /** Set once the connection state flow emits. */
    @Volatile private var glassConnected: Boolean = false

    private var scope: CoroutineScope? = null
    private var collectJob: Job? = null

    private var opusDecoder: GlassOpusDecoder? = null
    private var lastWakeTimestamp: Long = 0L

    // PCM send buffer — accumulates decoded PCM and flushes every FRAMES_PER_FLUSH frames
    private val pcmBuffer = java.io.ByteArrayOutputStream()
    private var bufferedFrames = 0

    private var hasSpeech = false
    private var silenceFrames = 0

    // ─── Lifecycle ───────────────────────────────────────────────────────

    /** Start collecting AI frames and connection state in a fresh scope, replacing any previous one. */
    fun attach(frames: SharedFlow<Ac55ParsedFrame>, connectionState: StateFlow<*>) {
        // Detaching first leaves only one collector running, so frames are never handled twice
        // after a re-attach.
        detach()
        // Frames are handled on the Default dispatcher, off the main thread, which is why onWake
        // and onSpeechEnd are posted to the main looper.
        val s = CoroutineScope(SupervisorJob() + Dispatchers.Default)
        scope = s

        collectJob = s.launch {
            launch {
                // A StateFlow emits its current value as soon as collection starts, so this sets
                // the flag right away, whatever the value is.
                connectionState.collect { glassConnected = true }
            }
            // Each frame is wrapped on its own, so one failing frame is logged and the stream
            // keeps being collected.
            frames.collect { f ->
                try { handleFrame(f) } catch (e: Exception) { Log.e(TAG, "frame handling error: ${e.message}") }
            }
        }
        Log.i(TAG, "attached to glass frames flow")
    }

    fun detach() {
        collectJob?.cancel(); collectJob = null
        scope?.cancel(); scope = null
        opusDecoder?.release(); opusDecoder = null
        currentState = State.IDLE
        _state.value = State.IDLE
    }

    /**
     * Only the state is cleared. Buffers, speech flags and the decoder stay as they are.
     */
    fun reset() {
        currentState = State.IDLE
        _state.value = State.IDLE
    }

    // ─── Frame handling ───────────────────────────────────────────────

    private fun handleFrame(f: Ac55ParsedFrame) {
        when (f.cmd) {
            CMD_AI_START -> handleAiStart()
            CMD_AUDIO_DATA -> handlePcmData(f.payload)
            CMD_AUDIO_END -> handlePcmEnd()
            CMD_CANCEL_A, CMD_CANCEL_B -> {
                Log.i(TAG, "PCM_CANCEL (0x${Integer.toHexString(f.cmd)})")
                resetAudioState()
                currentState = State.IDLE
                _state.value = State.IDLE
            }
        }
    }

    private fun handleAiStart() {
        val now = System.currentTimeMillis()
        // The first wake always passes because the timestamp starts at 0. An ignored wake does not
        // move the timestamp, so the 2000 ms window is counted from the last accepted wake.
        if (now - lastWakeTimestamp < WAKE_DEBOUNCE_MS) {
            Log.d(TAG, "AI_START ignored (debounce)")
            return
        }
        lastWakeTimestamp = now
        Log.i(TAG, "★★★ AI START (wake) — glasses button ★★★")

        silenceFrames = 0
        hasSpeech = false
        pcmBuffer.reset()
        bufferedFrames = 0

        // The old decoder is released before it is replaced. If creating the new one fails, it
        // stays null and every PCM frame is dropped until the next accepted wake.
        opusDecoder?.release()
        opusDecoder = try { GlassOpusDecoder() } catch (e: Exception) {
            Log.e(TAG, "Opus decoder init failed: ${e.message}"); null
        }

        currentState = State.LISTENING
        _state.value = State.LISTENING

        android.os.Handler(android.os.Looper.getMainLooper()).post { onWake?.invoke() }
    }

    private fun handlePcmData(payload: ByteArray) {
        // Audio outside LISTENING is dropped, including frames that arrive after endListening
        // moves the state to RECOGNIZING.
        if (currentState != State.LISTENING) return
        val decoder = opusDecoder ?: return

        try {
            val pcm = decoder.decode(payload)
            if (pcm.isEmpty()) return

            val rms = rmsOf(pcm)
            // Quiet frames that arrive before any speech are neither buffered nor counted, so
            // leading silence never ends listening.
            if (rms > SILENCE_RMS_THRESHOLD) {
                if (!hasSpeech) {
                    hasSpeech = true
                    Log.i(TAG, "Speech detected (rms=$rms)")
                }
                silenceFrames = 0
                bufferAndFlush(pcm)
            } else if (hasSpeech) {
                // Silence after speech — still buffer the audio
                bufferAndFlush(pcm)
                silenceFrames++
                if (silenceFrames >= SILENCE_FRAMES_TO_STOP) {
                    Log.i(TAG, "Silence $silenceFrames frames → end of speech")
                    endListening()
                    hasSpeech = false
                    silenceFrames = 0
                }
            }
        } catch (e: Exception) {
            Log.w(TAG, "Opus decode error: ${e.message}")
        }
    }

    /** Transition to RECOGNIZING state and notify. Idempotent. */
    private fun endListening() {
        // A repeated PCM_END or silence trigger does nothing here, and neither does PCM_END while
        // IDLE.
        if (currentState != State.LISTENING) return
        currentState = State.RECOGNIZING
        _state.value = State.RECOGNIZING
        // Frames still short of a flush go out now, ahead of the end of speech.
        synchronized(pcmBuffer) {
            if (bufferedFrames > 0) onDecodedPcm?.invoke(pcmBuffer.toByteArray())
            pcmBuffer.reset()
            bufferedFrames = 0
        }
        // Notify on the main thread rather than the collecting coroutine.
        android.os.Handler(android.os.Looper.getMainLooper()).post { onSpeechEnd?.invoke() }
    }

    /** PCM_END frame — glasses explicitly indicated end of speech. */
    private fun handlePcmEnd() {
        Log.i(TAG, "PCM_END (0x99) — glasses signalled end of speech")
        endListening()
    }

    private fun bufferAndFlush(pcm: ByteArray) {
        // The callback runs while the lock is held. With 5 frames per flush, each chunk delivered
        // here is 5 decoded frames joined together (endListening delivers a shorter rest).
        synchronized(pcmBuffer) {
            pcmBuffer.write(pcm)
            bufferedFrames++
            if (bufferedFrames >= FRAMES_PER_FLUSH) {
                val data = pcmBuffer.toByteArray()
                pcmBuffer.reset()
                bufferedFrames = 0
                onDecodedPcm?.invoke(data)
            }
        }
    }

    private fun resetAudioState() {
        silenceFrames = 0
        hasSpeech = false
        pcmBuffer.reset()
        bufferedFrames = 0
        // Don't recreate the Opus decoder here — it's only created on AI_START.
    }

    // ─── Audio helpers ──────────────────────────────────────────────────

    /** RMS of s16le PCM, estimated from every other sample. */
    private fun rmsOf(pcm: ByteArray): Int {
        if (pcm.size < 2) return 0
        var sum = 0L
        val n = pcm.size / 2
        // i counts samples, not bytes, so stepping by 2 reads every other sample. A trailing odd
        // byte is ignored.
        for (i in 0 until n step 2) {
            // The low byte is masked. The high byte keeps its sign through shl, so toShort yields
            // the signed sample.
            val s = ((pcm[2 * i].toInt() and 0xFF) or (pcm[2 * i + 1].toInt() shl 8)).toShort()
            sum += (s * s).toLong()
        }
        // This equals the loop's iteration count. For example, 320 bytes give n = 160 and i = 0, 2
        // … 158, which is 80 samples, and (160 + 1) / 2 = 80.
        val count = (n + 1) / 2
        // The mean square is truncated by integer division before sqrt.
        return if (count != 0) kotlin.math.sqrt((sum / count).toDouble()).toInt() else 0
    }

    companion object {
        const val TAG = "GlassAiManager"

        // AC55 command codes
        const val CMD_AUDIO_DATA = 0x46   // 70 — Opus audio frame
        const val CMD_AI_START = 0x97     // 151 — glasses wake
        const val CMD_AUDIO_END = 0x99    // 153 — end of speech
        const val CMD_CANCEL_A = 0x49     // 73  — PCM_CANCEL
        const val CMD_CANCEL_B = 0x51     // 81  — PCM_CANCEL

        const val WAKE_DEBOUNCE_MS = 2000L
        const val SILENCE_RMS_THRESHOLD = 200
        const val SILENCE_FRAMES_TO_STOP = 175
        const val FRAMES_PER_FLUSH = 5
    }
}
