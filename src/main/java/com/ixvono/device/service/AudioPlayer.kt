/*
 * Plays streamed 16-bit mono PCM at 24 kHz through an AudioTrack in streaming mode. Incoming
 * chunks, either Base64 or raw, are held until at least PREBUFFER_BYTES have arrived. The track is
 * then built and started, the held chunks are written in order, and later chunks go straight to
 * it. finish flushes any leftover chunks, detaches the track and drains it on an IO coroutine,
 * then calls onComplete on the main thread. stop cancels that drain and tears everything down at
 * once. After finish or stop, every feed returns immediately.
 */
package com.ixvono.device.service

import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioTrack
import android.util.Base64
import android.util.Log
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * AudioPlayer — PCM16 流式播放，state machine + 预缓冲 + 尾音排空
 *
 * 状态：
 *   IDLE     — 无音频
 *   PLAYING  — 正在播放
 *   DRAINING — 已调用 finish，等缓冲排空
 */
class AudioPlayer {

    companion object {
        const val TAG = "AudioPlayer"
        const val SAMPLE_RATE = 24000
        const val CHANNEL_OUT_MONO = AudioFormat.CHANNEL_OUT_MONO
        const val ENCODING_PCM_16BIT = AudioFormat.ENCODING_PCM_16BIT
        const val MODE_STREAM = 1

        /** 预缓冲门限（bytes）— 累积到此值才启动，避免初始卡顿 */
        const val PREBUFFER_BYTES = 16_000  // ~333ms @ 24kHz PCM16
    }

    enum class State { IDLE, PLAYING, DRAINING }

    /**
     * Volatile because the drain coroutine resets it from an IO thread while isPlaying may be read
     * on another thread.
     */
    @Volatile private var state: State = State.IDLE

    /**
     * This is false during DRAINING even though the tail of the audio may still be audible.
     */
    val isPlaying: Boolean get() = state == State.PLAYING

    // ---- AudioTrack ----
    private var track: AudioTrack? = null
    /**
     * Decides whether a feed is held in preChunks or written directly to the track.
     */
    private var trackReady = false

    // ---- 预缓冲 ----
    private val preChunks = mutableListOf<ByteArray>()
    private var preBytes = 0

    // ---- 排空计时 ----
    private var drainJob: Job? = null

    // ---- 已写入字节数（估算播放完成时间）----
    private var audioWritten: Long = 0  // bytes written so far

    /**
     * Checked at the top of both feed methods.
     */
    private val stopped = AtomicBoolean(false)

    /** 喂入 Base64 PCM16 音频 */
    fun feedBase64(b64: String) {
        if (stopped.get()) return
        val bytes = try {
            Base64.decode(b64, Base64.DEFAULT)
        } catch (e: Exception) {
            Log.w(TAG, "base64 decode failed: ${e.message}")
            return
        }
        // Empty chunks are skipped so they never count toward the prebuffer threshold.
        if (bytes.isEmpty()) return

        if (!trackReady) {
            preChunks.add(bytes)
            preBytes += bytes.size
            // PREBUFFER_BYTES is 16,000 bytes, which is 8,000 samples at 2 bytes each, about 333
            // ms at 24,000 samples/s. For example, with 4,800-byte chunks the fourth chunk brings
            // the total to 19,200 and starts the track.
            if (preBytes >= PREBUFFER_BYTES) {
                ensureTrack()
                for (chunk in preChunks) {
                    writeToTrack(chunk)
                }
                preChunks.clear()
                preBytes = 0
            }
            return
        }
        writeToTrack(bytes)
    }

    /** 喂入原始 PCM16 字节 */
    fun feedPcm(bytes: ByteArray) {
        if (stopped.get()) return
        if (bytes.isEmpty()) return

        // Same prebuffer logic as feedBase64, minus the decode step.
        if (!trackReady) {
            preChunks.add(bytes)
            preBytes += bytes.size
            if (preBytes >= PREBUFFER_BYTES) {
                ensureTrack()
                for (chunk in preChunks) writeToTrack(chunk)
                preChunks.clear()
                preBytes = 0
            }
            return
        }
        writeToTrack(bytes)
    }

    private fun ensureTrack() {
        // This guard ensures that repeated calls never build a second track.
        if (trackReady || track != null) return
        val minBuf = AudioTrack.getMinBufferSize(SAMPLE_RATE, CHANNEL_OUT_MONO, ENCODING_PCM_16BIT)
        // SAMPLE_RATE * 2 * 4 = 192,000 bytes, which is 4 s of mono PCM16; that value is used
        // unless four times the platform minimum is larger.
        val bufSize = maxOf(minBuf * 4, SAMPLE_RATE * 2 * 4)  // 至少 4s 缓冲
        track = AudioTrack.Builder()
            .setAudioAttributes(
                AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                    .build()
            )
            .setAudioFormat(
                AudioFormat.Builder()
                    .setSampleRate(SAMPLE_RATE)
                    .setChannelMask(CHANNEL_OUT_MONO)
                    .setEncoding(ENCODING_PCM_16BIT)
                    .build()
            )
            .setBufferSizeInBytes(bufSize)
            .setTransferMode(AudioTrack.MODE_STREAM)
            .build()
            .apply { play() }
        trackReady = true
        state = State.PLAYING
        Log.i(TAG, "AudioTrack init minBuf=$minBuf capacity=$bufSize")
    }

    private fun writeToTrack(bytes: ByteArray) {
        val t = track ?: return
        try {
            // In stream mode write can block until the track has room. Only positive counts are
            // added, so negative error codes never inflate audioWritten.
            val written = t.write(bytes, 0, bytes.size)
            if (written > 0) audioWritten += written
        } catch (_: Exception) {}
    }

    /**
     * 播放完成。
     * 不立即停，等缓冲排空后再通知。
     *
     * @param onComplete 排空完成后回调
     */
    fun finish(onComplete: () -> Unit = {}) {
        // Set first so that chunks arriving during the drain are ignored.
        stopped.set(true)

        // 冲刷残留预缓冲
        if (!trackReady && preChunks.isNotEmpty()) {
            // Creates the track even below the threshold, so a clip shorter than about 333 ms
            // still plays.
            ensureTrack()
            for (chunk in preChunks) writeToTrack(chunk)
            preChunks.clear()
        }

        state = State.DRAINING

        // ★ 先取走 track，防止 stop() 在排空期间 release 它
        val drainedTrack = track
        // Once the track is detached, a later stop() finds track null and only cancels drainJob;
        // the drain coroutine owns the release.
        track = null
        trackReady = false

        if (drainedTrack != null) {
            // drainJob is kept so that stop() can cancel this coroutine.
            drainJob = CoroutineScope(Dispatchers.IO).launch {
                try {
                    // 已写入的采样数（PCM16 = 2 bytes/sample）
                    val totalFrames = audioWritten / 2

                    // 不超过 30s，且等待 head position 追上
                    val maxWait = 30_000L
                    val tickMs = 50L
                    var waited = 0L

                    // Polls every 50 ms for at most 30,000 ms (600 polls). For example, 48,000
                    // bytes written gives 24,000 frames, and the loop ends once the head reaches
                    // 24,000, about 1 s of audio.
                    while (waited < maxWait) {
                        val headPos = drainedTrack.playbackHeadPosition
                        // playbackHeadPosition counts frames, and a mono 16-bit frame is 2 bytes,
                        // hence audioWritten / 2.
                        if (headPos >= totalFrames) break
                        delay(tickMs)
                        waited += tickMs
                    }

                    // 额外等 300ms 保险
                    delay(300)
                    drainedTrack.stop()
                    drainedTrack.release()

                    Log.i(TAG, "drained head≈${totalFrames} waited=${waited} ms")
                } catch (_: Exception) {
                    // Cancelled by stop() (or a failed stop): the release above was skipped.
                    try { drainedTrack.release() } catch (_: Exception) {}
                } finally {
                    // finally runs after both a normal drain and a cancellation, resetting the
                    // counters before onComplete is dispatched to the main thread.
                    state = State.IDLE
                    audioWritten = 0
                    preChunks.clear()
                    preBytes = 0
                    withContext(Dispatchers.Main) { onComplete() }
                }
            }
        } else {
            state = State.IDLE
            // If nothing was ever fed there is no track, so completion happens at once on the
            // caller's thread.
            onComplete()
        }
    }

    /** 强制停止 — 立即切断，不排空 */
    fun stop() {
        stopped.set(true)
        // Cancelling the drain sends its coroutine to the catch block, which releases the detached
        // track.
        drainJob?.cancel()
        try {
            track?.stop()
            track?.release()
        } catch (_: Exception) {}
        track = null
        trackReady = false
        state = State.IDLE
        audioWritten = 0
        preChunks.clear()
        preBytes = 0
    }

    /** 写入静音 */
    fun feedSilence(durationMs: Int = 100) {
        // For example, 100 ms gives 100 × 24,000 × 2 / 1000 = 4,800 zero bytes. These pass through
        // feedPcm, so they count toward the prebuffer and are dropped after finish or stop.
        val silenceBytes = ByteArray(durationMs * SAMPLE_RATE * 2 / 1000)
        feedPcm(silenceBytes)
    }
}
