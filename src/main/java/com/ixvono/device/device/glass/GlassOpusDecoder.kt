/*
 * Turns a stream of fixed-size Opus packets into 24 kHz mono 16-bit little-endian PCM. decode
 * appends incoming bytes to a carry-over buffer, cuts out whole 40-byte packets, and decodes each
 * one at 16 kHz into a reused short buffer. writeResampled then upsamples that buffer by linear
 * interpolation into the output. Because leftover bytes carry over between calls, chunks must be
 * passed in stream order from one thread. release only drops the carried bytes.
 */
package com.ixvono.device.device.glass

import android.util.Log

import java.io.ByteArrayOutputStream

import io.github.jaredmdobson.concentus.OpusDecoder
import io.github.jaredmdobson.concentus.OpusException

/**
 * 眼镜 Opus 解码器（concentus 纯 Java 实现）。
 *
 * 同步语义：decode 同步返回 PCM。
 * 输出：24kHz mono S16LE（线性插值重采样）。
 * 输入：Opus raw 字节，按 40 字节切包。
 *
 * 线程安全：实例内部非线程安全，单线程调用。
 */
class GlassOpusDecoder {

    companion object {
        const val TAG = "GlassOpusDecoder"
        const val OPUS_SAMPLE_RATE = 16000
        const val CHANNELS = 1
        const val MAX_FRAME_SAMPLES = 1920 // 16kHz × 120ms
        const val OUTPUT_SAMPLE_RATE = 24000
        const val OPUS_PACKET_SIZE = 40 // 固定 40 字节 Opus 包
    }

    /**
     * If the decoder cannot be created, construction fails with a RuntimeException, so no instance
     * ever holds a missing decoder.
     */
    private val decoder: OpusDecoder = try {
        OpusDecoder(OPUS_SAMPLE_RATE, CHANNELS)
    } catch (e: OpusException) {
        Log.e(TAG, "concentus OpusDecoder init failed: ${e.message}")
        throw RuntimeException("Opus decoder init failed", e)
    }
    /**
     * Reused for every packet, so only its first `samples` entries are valid after each decode.
     */
    private val pcmShortBuf = ShortArray(MAX_FRAME_SAMPLES)
    /** 累积未对齐的 Opus 字节（输入可能不恰好 N×40） */
    private val residual = ByteArrayOutputStream()

    init {
        Log.i(TAG, "concentus OpusDecoder initialized: ${OPUS_SAMPLE_RATE}Hz mono")
    }

    /**
     * 解码 Opus raw → PCM16 LE，重采样 16k→24k。
     * 自动处理 residual 缓冲：拼接残余字节后按 40 字节对齐切包。
     */
    fun decode(opusBytes: ByteArray): ByteArray {
        if (opusBytes.isEmpty()) return ByteArray(0)
        // 拼接 residual + 新字节
        residual.write(opusBytes)
        val input = residual.toByteArray()
        residual.reset()
        // This is only an initial capacity, and the stream grows if the output needs more room.
        val out = ByteArrayOutputStream(input.size * 48)
        var off = 0
        // With 100 input bytes, packets start at 0 and 40, the loop stops at off = 80, and 20
        // bytes are kept for the next call.
        while (off + OPUS_PACKET_SIZE <= input.size) {
            val packet = input.copyOfRange(off, off + OPUS_PACKET_SIZE)
            off += OPUS_PACKET_SIZE
            try {
                val samples = decoder.decode(packet, 0, packet.size, pcmShortBuf, 0, MAX_FRAME_SAMPLES, false)
                if (samples > 0) {
                    writeResampled(pcmShortBuf, samples, out)
                }
            } catch (e: Exception) {
                Log.w(TAG, "Opus decode error: ${e.message}")
            }
        }
        // 不足 40 字节的残余保留到下次
        if (off < input.size) {
            residual.write(input, off, input.size - off)
        }
        return out.toByteArray()
    }

    /** 线性插值 16k→24k，写入 S16LE little-endian */
    private fun writeResampled(samples: ShortArray, count: Int, out: ByteArrayOutputStream) {
        if (count <= 0) return
        // For a 20 ms frame, 320 samples become 480.
        val outCount = (count * OUTPUT_SAMPLE_RATE.toDouble() / OPUS_SAMPLE_RATE).toInt()
        for (i in 0 until outCount) {
            val srcPos = i.toDouble() * OPUS_SAMPLE_RATE / OUTPUT_SAMPLE_RATE
            val lo = srcPos.toInt()
            // Clamping keeps the last source sample in range. At i = 479, srcPos is about 319.33,
            // and lo and hi are both 319.
            val hi = minOf(lo + 1, count - 1)
            val frac = srcPos - lo
            // The blend lies between two Short values, so it fits in a Short. toInt truncates
            // toward zero.
            val sample = (samples[lo] + (samples[hi] - samples[lo]) * frac).toInt().toShort()
            out.write(sample.toInt() and 0xFF)
            out.write((sample.toInt() shr 8) and 0xFF)
        }
    }

    fun release() {
        try {
            residual.reset()
        } catch (_: Exception) {}
    }
}
