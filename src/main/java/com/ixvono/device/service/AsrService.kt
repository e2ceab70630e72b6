/*
 * Turns a WAV file into text through a remote chat-completions endpoint. transcribe reads the file
 * and takes sample rate, channels and bit depth from the 44-byte header. splitBySilence cuts the
 * PCM into WAV chunks under ASR_MAX_BYTES, preferring silent gaps. asrOnce uploads each chunk as a
 * base64 data URL, and the non-blank results are joined with newlines. polishText can then send
 * the joined text to a second model and falls back to the raw text on any failure. A single
 * OkHttpClient and Json instance are shared by both request paths.
 */
package com.ixvono.device.service

import android.util.Base64
import android.util.Log
import com.ixvono.device.HostSettings
import java.io.File
import java.util.concurrent.TimeUnit
import kotlin.math.max
import kotlin.math.sqrt
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonPrimitive
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

class AsrService {

    /**
     * ignoreUnknownKeys lets the small AsrResponse classes decode full responses that carry many
     * more fields.
     */
    private val json = Json {
        ignoreUnknownKeys = true
        isLenient = true
    }

    /**
     * The 120 s read timeout allows for a server that is slow to answer while it processes up to 7
     * MiB of audio.
     */
    private val client = OkHttpClient.Builder()
        .connectTimeout(30, TimeUnit.SECONDS)
        .readTimeout(120, TimeUnit.SECONDS)
        .writeTimeout(60, TimeUnit.SECONDS)
        .build()

    companion object {
        const val TAG = "AsrService"
        // This is a getter, so HostSettings.dashscopeBase is read on every request rather than
        // once.
        val QWEN_API_URL get() = HostSettings.dashscopeBase + "/compatible-mode/v1/chat/completions"

        const val ASR_MODEL = "qwen3-asr-flash"
        // The cap covers a whole uploaded chunk, header included.
        const val ASR_MAX_BYTES = 7 * 1024 * 1024
        const val HEADER_LEN = 44
    }

    suspend fun transcribe(
        wavFile: File,
        apiKey: String = "YOUR_DASHSCOPE_API_KEY",
        polish: Boolean = true,
    ): String = withContext(Dispatchers.IO) {
        val bytes = wavFile.readBytes()
        // Anything shorter than the header cannot hold the fields read below, so it is rejected
        // before any parsing.
        if (bytes.size < HEADER_LEN) throw IllegalArgumentException("音频数据不完整: ${bytes.size}B")

        // Header offsets 22, 24 and 34 hold channels, sample rate and bits per sample in the
        // canonical layout; out-of-range values fall back to 16 kHz mono 16-bit.
        val sampleRate = readIntLE(bytes, 24).takeIf { it in 8000..192000 } ?: 16000
        val channels = readShortLE(bytes, 22).takeIf { it in 1..8 } ?: 1
        val bitsPerSample = readShortLE(bytes, 34).takeIf { it in 8..32 } ?: 16
        val frameBytes = channels * (bitsPerSample / 8)
        // Everything after the 44-byte header is treated as sample data.
        val pcmLen = bytes.size - HEADER_LEN

        val chunks = splitBySilence(bytes, sampleRate, channels, bitsPerSample, frameBytes, pcmLen)
        Log.i(TAG, "ASR transcribe ${bytes.size}B → ${chunks.size} chunks")

        val texts = mutableListOf<String>()
        for ((idx, chunk) in chunks.withIndex()) {
            val text = asrOnce(chunk, apiKey)
            // asrOnce returns "" on HTTP or parse failure, so a failed chunk is dropped here
            // without stopping the rest.
            if (text.isNotBlank()) texts.add(text)
            Log.i(TAG, "chunk ${idx + 1}/${chunks.size}: ${text.take(30)}...")
        }

        val fullText = texts.joinToString("\n").trim()
        if (fullText.isEmpty()) return@withContext ""
        return@withContext if (polish) polishText(fullText, apiKey) else fullText
    }

    private suspend fun asrOnce(wavU8: ByteArray, apiKey: String): String {
        val base64 = Base64.encodeToString(wavU8, Base64.NO_WRAP)
        val dataUrl = "data:audio/wav;base64,$base64"
        val payload = """{"model":"$ASR_MODEL","messages":[{"role":"user","content":[{"type":"input_audio","input_audio":{"data":"$dataUrl"}}]}],"stream":false,"asr_options":{"enable_itn":true}}"""

        val request = Request.Builder()
            .url(QWEN_API_URL)
            .post(payload.toRequestBody("application/json; charset=utf-8".toMediaType()))
            .header("Authorization", "Bearer $apiKey")
            .header("Content-Type", "application/json")
            .build()

        // execute blocks the thread; it runs on Dispatchers.IO because transcribe calls this
        // inside its withContext.
        return client.newCall(request).execute().use { response ->
            if (!response.isSuccessful) {
                val body = response.body?.string() ?: ""
                Log.w(TAG, "ASR HTTP ${response.code}: $body")
                return ""
            }
            val body = response.body?.string() ?: return ""
            val parsed = try {
                json.decodeFromString<AsrResponse>(body)
            } catch (e: Exception) {
                Log.w(TAG, "ASR parse error: ${e.message}")
                return ""
            }
            // An empty choices list or a null message or content gives "".
            parsed.choices.firstOrNull()?.message?.content ?: ""
        }
    }

    // Cuts the WAV at silent gaps so that every chunk stays below ASR_MAX_BYTES.
    private fun splitBySilence(
        wav: ByteArray, sampleRate: Int, channels: Int, bits: Int,
        frameBytes: Int, pcmLen: Int,
    ): List<ByteArray> {
        // Rounds down to whole frames, e.g. mono 16-bit: (7340032 − 44) / 2 × 2 = 7339988 bytes.
        val maxPcm = (ASR_MAX_BYTES - HEADER_LEN) / frameBytes * frameBytes
        if (pcmLen <= maxPcm) return listOf(wav)

        val windowMs = 30
        // At 16000 Hz a window is 480 frames, so 960 bytes for mono 16-bit.
        val winFrames = max(1, (sampleRate * windowMs / 1000))
        val winBytes = winFrames * frameBytes
        val winCount = pcmLen / winBytes
        // With no full window there is nothing to measure, so the oversized file is sent as one
        // piece.
        if (winCount == 0) return listOf(wav)

        val rms = FloatArray(winCount)
        var sum = 0.0
        for (i in 0 until winCount) {
            val off = HEADER_LEN + i * winBytes
            var acc = 0L
            for (j in 0 until winFrames) {
                // Only the first 16-bit sample of each frame is read, so for stereo the RMS
                // reflects one channel.
                val s = readShortLE(wav, off + j * frameBytes).toLong()
                acc += s * s
            }
            val v = sqrt(acc.toDouble() / winFrames)
            rms[i] = v.toFloat()
            sum += v
        }

        val avgRms = sum / winCount
        // The threshold is relative to the mean level, with a floor: mean RMS 2000 gives 250,
        // while mean 200 gives 25, which is raised to 50.
        val threshold = max(avgRms / 8.0, 50.0)
        val minSilWin = 6  // minimum run of silent windows for a cut

        // Cut in the middle of each long enough silent run
        val cutPoints = mutableListOf<Int>()
        var silIdx = -1
        for (i in 0 until winCount) {
            if (rms[i] < threshold) {
                if (silIdx < 0) silIdx = i
            } else if (silIdx >= 0) {
                val len = i - silIdx
                // A run from window 100 until loud window 110 has length 10, so with 960-byte
                // windows the cut falls at 105 × 960 = 100800 bytes into the PCM. A silent run
                // that lasts to the end never hits this branch and adds no cut.
                if (len >= minSilWin) cutPoints.add((silIdx + i) / 2 * winBytes)
                silIdx = -1
            }
        }

        // Cut points are multiples of winBytes and rise in order, so the bounds stay frame-aligned
        // and ascending.
        val bounds = listOf(0) + cutPoints + pcmLen

        val chunks = mutableListOf<ByteArray>()
        for (i in 0 until bounds.size - 1) {
            var start = bounds[i]
            var remaining = bounds[i + 1] - start
            // A segment between cuts that is still longer than maxPcm is split into maxPcm slices,
            // with a shorter last slice.
            while (remaining > 0) {
                val len = minOf(maxPcm, remaining)
                chunks.add(pcmToWav(wav.copyOfRange(HEADER_LEN + start, HEADER_LEN + start + len), sampleRate, bits, channels))
                start += len
                remaining -= len
            }
        }
        // This is only a guard, since pcmLen > maxPcm here means at least one slice is always
        // added.
        return chunks.ifEmpty { listOf(wav) }
    }

    private suspend fun polishText(rawText: String, apiKey: String): String {
        // Text under four characters is returned without a request.
        if (rawText.length < 4) return rawText
        // JsonPrimitive.toString yields a quoted, escaped JSON string; stripping the quotes lets
        // it be placed inside the hand-built payload.
        val escapedText = JsonPrimitive(rawText).toString().removeSurrounding("\"")
        // The doubled backslashes put literal \n sequences into the JSON, and the server decodes
        // them as newlines.
        val prompt = "你是ASR语音转写文本的校对助手。请只做最小限度的修正：补充或修正标点、合理分句、修正明显的同音错别字。严禁增删任何信息，严禁改写原意，严禁扩写或总结，保留口语风格与原始用词。直接输出修正后的纯文本，不要任何解释。\\n\\n$escapedText"
        val payload = """{"model":"qwen3.5-omni-flash","messages":[{"role":"user","content":"$prompt"}],"temperature":0.1,"stream":false}"""
        val request = Request.Builder()
            .url(QWEN_API_URL)
            .post(payload.toRequestBody("application/json; charset=utf-8".toMediaType()))
            .header("Authorization", "Bearer $apiKey")
            .header("Content-Type", "application/json")
            .build()
        // Any exception, network or decode, leads to the unpolished text.
        return try {
            client.newCall(request).execute().use { response ->
                if (!response.isSuccessful) return rawText
                val body = response.body ?: return rawText
                val polished = json.decodeFromString<AsrResponse>(body.string())
                    .choices.firstOrNull()?.message?.content?.trim() ?: ""
                if (polished.isEmpty()) return rawText
                // Reject a result whose length strays too far from the input
                val ratio = polished.length.toDouble() / max(1, rawText.length)
                if (ratio < 0.5 || ratio > 1.3) {
                    Log.w(TAG, "polish length anomaly ratio=${"%.2f".format(ratio)}, fallback")
                    return rawText
                }
                polished
            }
        } catch (e: Exception) {
            Log.w(TAG, "polish failed: ${e.message}, fallback raw")
            rawText
        }
    }

    /**
     * Builds a canonical 44-byte PCM header: RIFF size = 36 + data size, fmt chunk size 16, format
     * 1, block align = channels × bytes per sample.
     */
    private fun pcmToWav(pcm: ByteArray, sampleRate: Int, bits: Int, channels: Int): ByteArray {
        val hdr = ByteArray(HEADER_LEN)
        val byteRate = sampleRate * channels * (bits / 8)
        writeStr(hdr, 0, "RIFF"); writeIntLE(hdr, 4, 36 + pcm.size)
        writeStr(hdr, 8, "WAVE"); writeStr(hdr, 12, "fmt "); writeIntLE(hdr, 16, 16)
        writeShortLE(hdr, 20, 1); writeShortLE(hdr, 22, channels); writeIntLE(hdr, 24, sampleRate)
        writeIntLE(hdr, 28, byteRate); writeShortLE(hdr, 32, channels * bits / 8); writeShortLE(hdr, 34, bits)
        writeStr(hdr, 36, "data"); writeIntLE(hdr, 40, pcm.size)
        return hdr + pcm
    }

    private fun writeIntLE(b: ByteArray, o: Int, v: Int) { b[o]=(v and 0xff).toByte(); b[o+1]=((v shr 8) and 0xff).toByte(); b[o+2]=((v shr 16) and 0xff).toByte(); b[o+3]=((v shr 24) and 0xff).toByte() }
    private fun writeShortLE(b: ByteArray, o: Int, v: Int) { b[o]=(v and 0xff).toByte(); b[o+1]=((v shr 8) and 0xff).toByte() }
    private fun writeStr(b: ByteArray, o: Int, s: String) { s.toByteArray(Charsets.US_ASCII).copyInto(b, o) }
    private fun readIntLE(buf: ByteArray, off: Int): Int { return ((buf[off].toInt() and 0xff)) or ((buf[off+1].toInt() and 0xff) shl 8) or ((buf[off+2].toInt() and 0xff) shl 16) or ((buf[off+3].toInt() and 0xff) shl 24) }
    /**
     * Sign-extends the 16-bit value, e.g. bytes FF FF give −1 rather than 65535.
     */
    private fun readShortLE(buf: ByteArray, off: Int): Int { val v = ((buf[off].toInt() and 0xff)) or ((buf[off+1].toInt() and 0xff) shl 8); return if (v > 32767) v - 65536 else v }

    /**
     * Defaults let missing fields decode to empty or null instead of throwing.
     */
    @Serializable data class AsrResponse(val choices: List<AsrChoice> = emptyList())
    @Serializable data class AsrChoice(val message: AsrMessage? = null)
    @Serializable data class AsrMessage(val content: String? = null)
}
