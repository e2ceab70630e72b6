/*
 * Captures a photo on the glasses and stores it in outputDir, by one of two paths. captureViaBle
 * sends a capture frame, then a BLE photo request, opens the raw data channel and saves what
 * GlassPhotoReceiver returns. captureAndDownload sends the capture frame, joins the glasses' WiFi,
 * reads a file list over HTTP and downloads the first JPEG. Both paths report each stage by
 * replacing the whole PhotoProgress value in one shared StateFlow, which is never set back to
 * IDLE.
 */
package com.ixvono.device.service

import com.ixvono.device.HostSettings
import android.util.Log
import com.ixvono.device.device.glass.GlassBleManager
import com.ixvono.device.device.glass.GlassPhotoReceiver
import com.ixvono.device.protocol.glass.buildBlePhotoReq
import com.ixvono.device.protocol.glass.buildTakePhoto
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject

/**
 * 抓拍服务：
 * - BLE 触发眼镜拍照，照片经 BLE 传回；
 * - 或 BLE 触发拍照后连接眼镜 WiFi 热点，经 HTTP 获取文件列表并下载照片。
 */
class GlassPhotoService(
    private val glassBle: GlassBleManager,
    private val wifiConnector: WifiConnector,
    private val outputDir: File
) {
    companion object {
        const val TAG = "GlassPhoto"
        /**
         * This is a getter, so HostSettings.glassHost is read again for each URL and a changed
         * host takes effect on the next request.
         */
        val GLASS_IP get() = HostSettings.glassHost
        const val MEDIA_PATH = "/DCIM/100HUNTI/"
    }

    /**
     * fileName and bytes are filled in only for COMPLETE, and fileName also for a WiFi download
     * ERROR; when no photo is found, fileName holds a message instead of a name.
     */
    data class PhotoProgress(
        val state: State = State.IDLE,
        val fileName: String = "",
        val bytes: Long = 0
    )

    enum class State { IDLE, TRIGGERING, CONNECTING_WIFI, DOWNLOADING, COMPLETE, ERROR }

    private val _progress = MutableStateFlow(PhotoProgress())
    val progress: StateFlow<PhotoProgress> = _progress.asStateFlow()

    /**
     * Shared by the list and download calls: 10 s to connect, and 30 s of silence on a read.
     */
    private val httpClient = OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .build()

    /**
     * 触发拍照，照片经 BLE 传输回手机并保存
     *
     * 流程：
     * 1. 发送 TakePhoto → 触发眼镜摄像头拍照
     * 2. 发送 BLE_PHOTO_REQ → 请求 BLE 传输照片
     * 3. GlassBleManager.enableRawDataChannel → 开启 raw 数据通道
     * 4. GlassPhotoReceiver 接收照片数据
     * 5. 保存到本地文件
     *
     * @return 保存的照片文件，或 null（传输失败）
     */
    suspend fun captureViaBle(): File? {
        _progress.value = PhotoProgress(State.TRIGGERING)
        return try {
            Log.i(TAG, "触发眼镜拍照（BLE 传输）")
            // 1. 触发眼镜拍照
            glassBle.sendFrame(buildTakePhoto())
            // Leaves the glasses 500 ms between the capture and the transfer request, and 300 ms
            // more before the raw channel opens.
            delay(500)

            // 2. 发送 BLE_PHOTO_REQ → 眼镜开始 BLE 传输照片
            _progress.value = PhotoProgress(State.DOWNLOADING)
            glassBle.sendFrame(buildBlePhotoReq())
            delay(300)

            // 3. 开启 BLE raw 数据通道
            glassBle.enableRawDataChannel()
            // 4. 接收 BLE 照片
            val receiver = GlassPhotoReceiver(glassBle)
            // Waits up to 60000 for the photo; a null result marks the capture as ERROR.
            val photo = receiver.startReceive(60000)
            if (photo == null) {
                Log.e(TAG, "BLE 照片传输失败")
                _progress.value = PhotoProgress(State.ERROR)
                return null
            }

            // 5. 保存照片到文件
            outputDir.mkdirs()
            // Any MIME type other than PNG or BMP is saved with a jpg extension.
            val ext = when (photo.mime) {
                "image/png" -> "png"
                "image/bmp" -> "bmp"
                else -> "jpg"
            }
            val fileName = "glass_${System.currentTimeMillis()}.$ext"
            val file = File(outputDir, fileName)
            file.writeBytes(photo.data)
            _progress.value = PhotoProgress(State.COMPLETE, fileName, photo.data.size.toLong())
            Log.i(TAG, "照片已保存: ${file.absolutePath} (${photo.data.size} 字节)")
            file
        } catch (e: Exception) {
            // Cancellation is rethrown so the coroutine can stop, instead of being logged and
            // shown as ERROR.
            if (e is CancellationException) throw e
            Log.e(TAG, "BLE 拍照失败: ${e.message}", e)
            _progress.value = PhotoProgress(State.ERROR)
            null
        }
    }

    /**
     * 触发拍照 + 经 WiFi 下载
     */
    suspend fun captureAndDownload(
        ssid: String? = null,
        pwd: String? = null
    ): File? {
        // Unlike the BLE path, sendFrame and connectToDevice are outside any try, so their
        // exceptions reach the caller and leave progress at its last state.
        _progress.value = PhotoProgress(State.TRIGGERING)

        // Step 1: BLE 命令拍照
        glassBle.sendFrame(buildTakePhoto())
        Log.i(TAG, "photo triggered")

        // 等待拍照完成 + 生成
        delay(2000)

        // Step 2: WiFi 连接
        _progress.value = PhotoProgress(State.CONNECTING_WIFI)
        // When no SSID is given, "M89-S" is used.
        val connectSsid = ssid ?: "M89-S"
        wifiConnector.connectToDevice(connectSsid, pwd)

        // Step 3: HTTP 下载
        _progress.value = PhotoProgress(State.DOWNLOADING)
        // 获取文件列表
        val fileList = try {
            // Any failure gives an empty list, which ends below as COMPLETE with no file.
            fetchFileList("http://$GLASS_IP/app/getfilelist")
        } catch (e: Exception) {
            Log.w(TAG, "file list failed, trying default", e)
            emptyList<String>()
        }

        // Picks the first .jpg or .jpeg entry, ignoring case, in the order the server listed them.
        val photoFile = fileList.firstOrNull { it.endsWith(".jpg", true) || it.endsWith(".jpeg", true) }
            ?: run {
                _progress.value = PhotoProgress(State.COMPLETE, "无照片")
                return null
            }

        return try {
            downloadFile(photoFile).also {
                _progress.value = PhotoProgress(State.COMPLETE, photoFile, it.length())
            }
        } catch (e: Exception) {
            Log.e(TAG, "download failed", e)
            _progress.value = PhotoProgress(State.ERROR, photoFile)
            null
        }
    }

    /**
     * Reads a "files" array, else a "data" array. A body that is not JSON is split into lines:
     * each line naming a jpg, jpeg or mp4 is kept, with quotes and slashes trimmed from its ends.
     * For example, "/DCIM/100HUNTI/a.jpg" with its quotes becomes DCIM/100HUNTI/a.jpg.
     */
    private suspend fun fetchFileList(url: String): List<String> = withContext(Dispatchers.IO) {
        val request = Request.Builder().url(url).build()
        val response = httpClient.newCall(request).execute()
        val body = response.body?.string() ?: return@withContext emptyList()
        try {
            val json = JSONObject(body)
            val arr = json.optJSONArray("files") ?: json.optJSONArray("data")
            if (arr != null) {
                (0 until arr.length()).map { arr.getString(it) }
            } else emptyList()
        } catch (_: Exception) {
            // 非 JSON 响应：按行提取媒体文件名
            body.lines().filter { it.contains(".jpg") || it.contains(".jpeg") || it.contains(".mp4") }
                .map { it.trim().trim('/', '"') }
        }
    }

    private suspend fun downloadFile(remotePath: String): File = withContext(Dispatchers.IO) {
        // 远程路径可能是 /DCIM/100HUNTI/xxx.jpg → 用 HTTP 直接下载
        val fileName = remotePath.substringAfterLast('/')
        val url = if (remotePath.startsWith("http")) remotePath
                  else "http://$GLASS_IP$MEDIA_PATH$fileName"

        val request = Request.Builder().url(url).build()
        val response = httpClient.newCall(request).execute()
        // Closes the response before throwing, so the error path releases the connection.
        if (!response.isSuccessful) { response.close(); throw IOException("HTTP ${response.code}") }
        // The whole body is held in memory before it is written.
        val bytes = response.body?.bytes() ?: throw IOException("empty body")

        outputDir.mkdirs()
        val file = File(outputDir, "glass_$fileName")
        FileOutputStream(file).use { it.write(bytes) }
        Log.i(TAG, "saved: ${file.absolutePath} (${file.length()}B)")
        file
    }
}
