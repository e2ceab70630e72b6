package com.ixvono.device.device.glass

import android.util.Log

import com.ixvono.device.protocol.glass.buildBlePhotoReq
import com.ixvono.device.protocol.glass.buildTakePhoto

import java.io.File

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

/**
 * 眼镜拍照服务 — 仅 BLE 传输。
 *
 * 流程：
 * 1. 发送 TakePhoto → 触发眼镜摄像头拍照
 * 2. 发送 BLE_PHOTO_REQ → 请求 BLE 传输照片
 * 3. GlassBleManager.enableRawDataChannel → 开启 raw 数据通道
 * 4. GlassPhotoReceiver 接收照片数据
 * 5. 保存到本地文件
 */
class GlassPhotoService(
    private val glassBle: GlassBleManager,
) {
    companion object {
        const val TAG = "GlassPhotoSvc"
    }

    /**
     * BLE 拍照：触发摄像头 → BLE 传输照片到手机 → 保存到文件。
     *
     * @param saveDir 照片保存目录
     * @return 保存的照片文件，或 null（传输失败）
     */
    suspend fun captureViaBle(saveDir: File): File? = withContext(Dispatchers.IO) {
        try {
            Log.i(TAG, "触发眼镜拍照（BLE 传输）")

            // 1. 触发眼镜拍照
            glassBle.sendFrame(buildTakePhoto())
            // The pauses keep each command apart from the next one.
            delay(500)

            // 2. 发送 BLE_PHOTO_REQ → 眼镜开始 BLE 传输照片
            glassBle.sendFrame(buildBlePhotoReq())
            delay(300)

            // 3. 开启 BLE raw 数据通道
            glassBle.enableRawDataChannel()

            // 4. 接收 BLE 照片
            val receiver = GlassPhotoReceiver(glassBle)
            // This waits up to 60 s. A null result means nothing was received and no file is
            // written.
            val photo = receiver.startReceive(timeoutMs = 60_000)

            if (photo == null) {
                Log.e(TAG, "BLE 照片传输失败")
                return@withContext null
            }

            // 5. 保存照片到文件
            saveDir.mkdirs()
            // Any other or unknown mime falls back to the jpg extension.
            val ext = when (photo.mime) {
                "image/png" -> "png"
                "image/bmp" -> "bmp"
                else -> "jpg"
            }
            // The name comes from a millisecond timestamp, so two saves in the same millisecond
            // would share one file.
            val fileName = "glass_${System.currentTimeMillis()}.$ext"
            val file = File(saveDir, fileName)
            file.writeBytes(photo.data)
            Log.i(TAG, "照片已保存: ${file.absolutePath} (${photo.data.size} 字节)")

            file
        } catch (e: Exception) {
            Log.e(TAG, "BLE 拍照失败: ${e.message}", e)
            null
        }
    }
}
