/*
 * Records 16 kHz mono 16-bit PCM from the microphone in 20 ms frames, keeps every frame in memory,
 * and can write them out as a WAV file in app storage. start runs a read loop on the IO
 * dispatcher, hands each frame to a callback on the main dispatcher, and can end by itself after
 * sustained silence. The StateFlow moves IDLE → RECORDING → STOPPING → IDLE. stop and cancel set
 * STOPPING so the loop exits at its next check, and stop then builds the WAV from pcmBuffer and
 * totalBytes, which the loop fills.
 */
package com.ixvono.device.service

import android.annotation.SuppressLint
import android.content.Context
import android.media.AudioRecord
import android.media.MediaRecorder
import android.util.Log
import java.io.File
import java.io.FileOutputStream
import kotlin.math.min
import kotlin.math.sqrt
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * 录音器 — 封装 AudioRecord
 */
class AudioRecorder(private val appContext: Context) {

    companion object {
        const val TAG = "AudioRecorder"
        const val SAMPLE_RATE = 16000
        /**
         * 320 samples at 16000 Hz is 20 ms; at 2 bytes per sample a frame is 640 bytes.
         */
        const val FRAME_SAMPLES = 320   // 20ms
        const val FRAME_BYTES = FRAME_SAMPLES * 2
        const val CHANNELS = android.media.AudioFormat.CHANNEL_IN_MONO
        const val ENCODING = android.media.AudioFormat.ENCODING_PCM_16BIT

        /** 计算音量 (0-100) */
        fun calcVolume(chunk: ByteArray): Int {
            // Samples are little-endian 16-bit pairs; an odd trailing byte is skipped.
            if (chunk.size < 2) return 0
            var sum = 0L
            for (i in 0 until chunk.size - 1 step 2) {
                // toInt() sign-extends the high byte, so bytes 0x00, 0xFF give -256.
                val s = (chunk[i].toInt() and 0xFF or (chunk[i + 1].toInt() shl 8))
                val signed = if (s > 32767) s - 65536 else s
                sum += signed.toLong() * signed
            }
            val rms = sqrt(sum.toDouble() / (chunk.size / 2))
            // Dividing by 327 maps a near full-scale RMS of 32700 to 100; an RMS of 3270 gives 10.
            return min(100, (rms / 327).toInt())
        }
    }

    enum class State { IDLE, RECORDING, STOPPING }

    private val _state = MutableStateFlow(State.IDLE)
    val state: StateFlow<State> = _state.asStateFlow()

    private var recorder: AudioRecord? = null
    /**
     * Holds every frame since start, about 32,000 bytes per second; only start and cancel clear
     * it.
     */
    private val pcmBuffer = mutableListOf<ByteArray>()
    private var job: Job? = null
    private var totalBytes = 0L

    val isRecording: Boolean get() = _state.value == State.RECORDING

    /**
     * 开始录音
     * @param onChunk 每帧回调 (PCM数据)
     * @param onSilence 静音超时回调
     * @param silenceThresholdMs 静音超时ms
     */
    @SuppressLint("MissingPermission")
    suspend fun start(
        onChunk: (ByteArray) -> Unit = {},
        onSilence: (() -> Unit)? = null,
        silenceThresholdMs: Long = 2000,
    ): Unit = withContext(Dispatchers.IO) {
        // A second start during a recording returns at once and leaves the running session
        // untouched.
        if (_state.value == State.RECORDING) return@withContext

        pcmBuffer.clear()
        totalBytes = 0

        // Uses at least four frames (2560 bytes), even when the platform minimum is smaller.
        val bufferSize = maxOf(
            AudioRecord.getMinBufferSize(SAMPLE_RATE, CHANNELS, ENCODING),
            FRAME_BYTES * 4,
        )
        val audioRecord = try {
            AudioRecord(
                MediaRecorder.AudioSource.MIC,
                SAMPLE_RATE, CHANNELS, ENCODING, bufferSize,
            )
        } catch (e: Exception) {
            Log.e(TAG, "AudioRecord init failed", e)
            throw e
        }

        // The constructor can return an object that failed to initialize, so it is released before
        // throwing.
        if (audioRecord.state != AudioRecord.STATE_INITIALIZED) {
            audioRecord.release()
            throw IllegalStateException("AudioRecord not initialized")
        }

        recorder = audioRecord
        audioRecord.startRecording()
        _state.value = State.RECORDING
        Log.i(TAG, "recording started buffer=$bufferSize")

        try {
            val buf = ByteArray(FRAME_BYTES)
            var silenceStart: Long? = null

            // Ends on coroutine cancellation, when stop or cancel moves the state off RECORDING,
            // when read returns zero or an error code, or on silence.
            while (isActive && _state.value == State.RECORDING) {
                val n = audioRecord.read(buf, 0, FRAME_BYTES)
                if (n > 0) {
                    // buf is reused by every read, so each stored frame is copied and trimmed to
                    // the n bytes read.
                    val chunk = buf.copyOf(n)
                    pcmBuffer.add(chunk)
                    totalBytes += n

                    // 回调
                    withContext(Dispatchers.Main) {
                        onChunk(chunk)
                    }

                    // 静音检测
                    if (onSilence != null) {
                        val rms = calcRms(chunk)
                        // An RMS under 50 counts as quiet. The timer starts at the first quiet
                        // frame, and with the 2000 ms default, silence fires once more than 2 s
                        // pass without a louder frame, which resets it.
                        if (rms < 50) {
                            if (silenceStart == null) {
                                silenceStart = System.currentTimeMillis()
                            } else if (System.currentTimeMillis() - silenceStart > silenceThresholdMs) {
                                Log.i(TAG, "silence detected at ${totalBytes}B")
                                // The state is set first so that isRecording is already false
                                // inside onSilence.
                                _state.value = State.STOPPING
                                withContext(Dispatchers.Main) { onSilence() }
                                break
                            }
                        } else {
                            silenceStart = null
                        }
                    }
                } else break
            }
        } catch (e: Exception) {
            Log.e(TAG, "recording error", e)
        } finally {
            // Runs after an error or cancellation too; each call is guarded so a failing stop
            // still lets release run.
            try { audioRecord.stop() } catch (_: Exception) {}
            try { audioRecord.release() } catch (_: Exception) {}
            recorder = null
            if (_state.value != State.IDLE) _state.value = State.IDLE
            Log.i(TAG, "recording ended totalBytes=$totalBytes")
        }
    }

    /**
     * 停止录音，返回 WAV 文件
     */
    suspend fun stop(): File? {
        // The read loop sees STOPPING on its next check; the 100 ms wait covers a few 20 ms reads
        // before the buffer is read.
        _state.value = State.STOPPING
        job?.cancel()
        // 等待录音协程退出
        delay(100)
        return buildWav()
    }

    /**
     * 取消录音
     */
    fun cancel() {
        _state.value = State.STOPPING
        job?.cancel()
        // With the buffer emptied, a later stop gets null from buildWav.
        pcmBuffer.clear()
        totalBytes = 0
    }

    /** 计算 RMS */
    private fun calcRms(chunk: ByteArray): Double {
        if (chunk.size < 2) return 0.0
        var sum = 0L
        for (i in 0 until chunk.size - 1 step 2) {
            val s = (chunk[i].toInt() and 0xFF or (chunk[i + 1].toInt() shl 8))
            val sv = if (s > 32767) s - 65536 else s
            sum += sv.toLong() * sv
        }
        return sqrt(sum.toDouble() / (chunk.size / 2))
    }

    /** 构建 WAV 文件 */
    private suspend fun buildWav(): File? = withContext(Dispatchers.IO) {
        if (pcmBuffer.isEmpty()) return@withContext null

        // The size is the smaller of the counted bytes and the real sum of chunk sizes.
        val pcmData = ByteArray(totalBytes.toInt().coerceAtMost(pcmBuffer.sumOf { it.size }))
        var offset = 0
        for (chunk in pcmBuffer) {
            val n = min(chunk.size, pcmData.size - offset)
            System.arraycopy(chunk, 0, pcmData, offset, n)
            offset += chunk.size
            if (offset >= pcmData.size) break
        }

        val dir = File(appContext.filesDir, "sounds").also { it.mkdirs() }
        // The name carries the current time in milliseconds.
        val wavFile = File(dir, "rec_${System.currentTimeMillis()}.wav")

        FileOutputStream(wavFile).use { f ->
            val dataLen = pcmData.size
            // The RIFF size is file length minus 8: a 44-byte header plus data, minus 8, is
            // dataLen + 36.
            val totalLen = dataLen + 36
            // WAV header
            f.write("RIFF".toByteArray())
            f.writeIntLE(totalLen)
            f.write("WAVE".toByteArray())
            f.write("fmt ".toByteArray())
            f.writeIntLE(16)          // chunk size
            f.writeShortLE(1)          // PCM
            f.writeShortLE(1)          // mono
            f.writeIntLE(SAMPLE_RATE)
            // Byte rate is 16000 samples × 2 bytes = 32000 per second.
            f.writeIntLE(SAMPLE_RATE * 2)  // byte rate
            f.writeShortLE(2)          // block align
            f.writeShortLE(16)         // bits per sample
            f.write("data".toByteArray())
            f.writeIntLE(dataLen)
            f.write(pcmData)
        }

        Log.i(TAG, "WAV saved: ${wavFile.absolutePath} size=${wavFile.length()}")
        wavFile
    }

    /**
     * Writes the lowest byte first, so 16000 (0x3E80) becomes 80 3E 00 00.
     */
    private fun FileOutputStream.writeIntLE(v: Int) {
        write(v and 0xFF)
        write((v shr 8) and 0xFF)
        write((v shr 16) and 0xFF)
        write((v shr 24) and 0xFF)
    }

    /**
     * Only the low two bytes of v are written.
     */
    private fun FileOutputStream.writeShortLE(v: Int) {
        write(v and 0xFF)
        write((v shr 8) and 0xFF)
    }
}
