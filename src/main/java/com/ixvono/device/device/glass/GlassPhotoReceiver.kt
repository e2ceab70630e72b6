/*
 * Gathers a photo sent by the glasses over BLE by collecting payload bytes from two streams of the
 * manager, the parsed AC55 frames and the raw data flow, into one shared chunk list. A call to
 * startReceive resets that list, starts one collector per stream in the class's own IO scope, and
 * polls a shared receiving flag until the end frame clears it or the timeout fires. Both
 * collectors are then cancelled, and the chunks are joined in arrival order into a Photo whose
 * mime type is guessed from its first bytes.
 */
package com.ixvono.device.device.glass

import android.util.Log
import com.ixvono.device.protocol.glass.Ac55Command
import java.io.ByteArrayOutputStream
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.flow.filter

class GlassPhotoReceiver(
    private val glassBle: GlassBleManager
) {
    companion object {
        const val TAG = "GlassPhotoRx"
    }

    /**
     * SupervisorJob keeps one failing collector from cancelling the other; these jobs are not
     * children of the caller, so startReceive has to cancel them itself.
     */
    private val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())
    private val chunks = mutableListOf<ByteArray>()
    /**
     * Shared by both collectors and the polling loop; once it is false, the filters drop any
     * further data.
     */
    private var receiving = false

    data class Photo(val data: ByteArray, val mime: String)

    /**
     * 开始监听图片数据并组装。挂起直到超时或收到结束信号。
     */
    suspend fun startReceive(timeoutMs: Long = 30_000): Photo? = withContext(Dispatchers.IO) {
        chunks.clear()
        receiving = true

        // 收集 0x36 / 0x37 负载帧，0x40 为结束信号
        val ac55Job = scope.launch {
            glassBle.frames.filter { receiving }.collect { frame ->
                val cmd = frame.cmd and 0xFF
                if (cmd == Ac55Command.BLE_PHOTO_REQ.cmd || cmd == Ac55Command.BLE_PHOTO_DATA.cmd) {
                    if (frame.payload.isNotEmpty()) {
                        // A copy is stored so the chunk stays as received even if the source array
                        // changes later; frames with empty payloads are skipped.
                        synchronized(chunks) { chunks.add(frame.payload.copyOf()) }
                        Log.d(TAG, "AC55 数据块: ${frame.payload.size}B (cmd=0x${cmd.toString(16)})")
                    }
                } else if (cmd == Ac55Command.BLE_PHOTO_END.cmd) {
                    Log.d(TAG, "收到 0x40 结束信号")
                    receiving = false
                }
            }
        }

        // 收集 RAW 数据块
        val rawJob = scope.launch {
            glassBle.rawData.filter { receiving }.collect { payload ->
                synchronized(chunks) { chunks.add(payload.copyOf()) }
                Log.d(TAG, "RAW 数据块: ${payload.size}B")
            }
        }

        try {
            withTimeout(timeoutMs) {
                // Polls every 200 ms, so the end signal is noticed up to 200 ms late; with the
                // default 30 000 ms the loop runs at most about 150 times.
                while (receiving) {
                    delay(200)
                }
            }
        } catch (_: TimeoutCancellationException) {
            Log.w(TAG, "接收超时 (${timeoutMs}ms)，已收 ${chunks.size} 块")
        } finally {
            receiving = false
            ac55Job.cancel()
            rawJob.cancel()
        }

        return@withContext assemble()
    }

    private fun assemble(): Photo? {
        if (chunks.isEmpty()) {
            Log.w(TAG, "未收到任何数据")
            return null
        }
        val out = ByteArrayOutputStream()
        synchronized(chunks) {
            chunks.forEach { out.write(it) }
        }
        val data = out.toByteArray()
        // Only the first two bytes decide; data of two bytes or fewer, or with no match, defaults
        // to image/jpeg.
        val mime = when {
            data.size > 2 && data[0] == 0xFF.toByte() && data[1] == 0xD8.toByte() -> "image/jpeg"
            data.size > 2 && data[0] == 0x89.toByte() && data[1] == 0x50.toByte() -> "image/png"
            data.size > 2 && data[0] == 0x42.toByte() && data[1] == 0x4D.toByte() -> "image/bmp"
            else -> "image/jpeg"
        }
        Log.i(TAG, "图片拼接完成: ${data.size}B, mime=$mime")
        return Photo(data, mime)
    }

    fun destroy() {
        receiving = false
        scope.cancel()
        chunks.clear()
    }
}
