/*
 * Drives one sync run that moves media files from the glasses to local storage over BLE and then
 * WiFi. startSync launches runSync on an IO scope. runSync sends a fixed series of BLE frames,
 * starts a side query for the device file count, joins the glasses' WiFi through wifiConnector,
 * and lists files with fetchFiles. It then calls downloadFile for each entry and, when that
 * succeeds, deleteRemoteFile. Progress is published as whole SyncState snapshots through state,
 * and the finally block in startSync tears down the AP and network binding whenever a launched run
 * ends.
 */
package com.ixvono.device.service

import com.ixvono.device.HostSettings
import com.ixvono.device.IxvonoApp
import android.net.ConnectivityManager
import android.util.Log
import com.ixvono.device.device.ble.BleManager
import com.ixvono.device.device.glass.GlassBleManager
import com.ixvono.device.protocol.glass.Ac55Command
import com.ixvono.device.protocol.glass.Ac55Frame
import com.ixvono.device.protocol.glass.buildActionSync
import com.ixvono.device.protocol.glass.buildApWifiOta
import com.ixvono.device.protocol.glass.buildApWifiOtaOff
import com.ixvono.device.protocol.glass.buildAppGetDeviceStatus
import com.ixvono.device.protocol.glass.buildGetSupportFunction
import com.ixvono.device.protocol.glass.buildSetTime
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.net.URLDecoder
import java.net.URLEncoder
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject

/**
 * 眼镜同步编排器 — 管理 BLE OTA + WiFi 文件下载的完整流程。
 */
class GlassSyncOrchestrator(
    private val glassBle: GlassBleManager,
    private val wifiConnector: WifiConnector,
    private val outputDir: File,
) {
    companion object {
        const val TAG = "GlassSync"
        /**
         * Read through a getter, so every URL built below uses the current HostSettings.glassHost
         * rather than a value captured once.
         */
        val GLASS_IP get() = HostSettings.glassHost
        const val GLASS_SSID = "DH-TwI-591188"
        const val GLASS_PWD = "12345678"
        const val MEDIA_PATH = "/DCIM/100HUNTI/"
    }

    /**
     * One immutable snapshot of the run. Callers replace it whole, so any field not passed falls
     * back to its default. progress runs from 0 to 1 as downloaded over totalFiles.
     */
    data class SyncState(
        val phase: Phase = Phase.IDLE,
        val message: String = "",
        val totalFiles: Int = 0,
        val downloaded: Int = 0,
        val progress: Float = 0f,
        val error: String? = null,
        val deviceFileCount: Int = -1,  // CMD 0x42 返回的设备文件数（-1=未查询）
    )

    /**
     * runSync moves through QUERYING, CONNECTING and DOWNLOADING to COMPLETE. ERROR comes from a
     * failed BLE check, a WiFi timeout or an escaping exception, and IDLE comes from cancellation.
     */
    enum class Phase {
        IDLE, QUERYING, CONNECTING, DOWNLOADING, COMPLETE, ERROR
    }

    private val _state = MutableStateFlow(SyncState())
    val state: StateFlow<SyncState> = _state.asStateFlow()

    /**
     * Handle to the current run: startSync refuses to start another while it is active, and cancel
     * stops it.
     */
    private var job: Job? = null
    private val baseHttpClient = OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .build()
    /**
     * SupervisorJob keeps a failing child, such as the keep-alive or the file-count query, from
     * cancelling the others launched here.
     */
    private val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())

    /**
     * 返回访问眼镜 HTTP 服务的 OkHttpClient。
     */
    private fun glassesClient(): OkHttpClient = baseHttpClient

    /**
     * 开始同步：BLE OTA 触发 + WiFi 连接 + HTTP 文件下载
     */
    fun startSync(
        ssid: String = GLASS_SSID,
        pwd: String? = GLASS_PWD,
    ) {
        if (job?.isActive == true) {
            AppLogger.w(TAG, "眼镜同步已在运行中")
            return
        }

        // 前提：眼镜 BLE 已连接
        if (glassBle.state.value != BleManager.State.CONNECTED) {
            AppLogger.w(TAG, "眼镜 BLE 未连接，无法同步")
            // This early exit launches no job, so the finally cleanup below does not run for it.
            _state.update { SyncState(phase = Phase.ERROR, error = "请先连接眼镜设备") }
            return
        }

        AppLogger.i(TAG, "开始眼镜同步: ssid=$ssid")

        // CancellationException is itself an Exception, so it has to be caught before the general
        // catch to end as IDLE instead of ERROR.
        job = scope.launch {
            try {
                runSync(ssid, pwd)
            } catch (e: CancellationException) {
                // 用户取消不是错误
                _state.value = SyncState(phase = Phase.IDLE)
            } catch (e: Exception) {
                Log.e(TAG, "sync failed", e)
                AppLogger.e(TAG, "眼镜同步失败", e)
                _state.update { SyncState(phase = Phase.ERROR, error = e.message) }
            } finally {
                // 确保任何退出路径都发送关闭 AP WiFi 命令
                try { glassBle.sendFrame(buildApWifiOtaOff()) } catch (_: Exception) {}
                // The finally block runs on every exit, including the timeout return and
                // cancellation, so the AP-off frame is sent and the network binding cleared each
                // time, the process binding included.
                wifiConnector.deviceNetwork = null
                IxvonoApp.instance.getSystemService(ConnectivityManager::class.java)?.bindProcessToNetwork(null)
            }
        }
    }

    /**
     * Every phase change here builds a fresh SyncState, so deviceFileCount returns to -1 at each
     * one. Only the side query sets it.
     */
    private suspend fun runSync(ssid: String, pwd: String?) {
        _state.update { SyncState(phase = Phase.QUERYING, message = "初始化眼镜…") }

        // ── 初始化序列 ──
        AppLogger.i(TAG, "AC55 init + AP WiFi OTA…")

        // 1. 设备状态查询
        glassBle.sendFrame(buildAppGetDeviceStatus())
        // No reply to these init frames is read. Fixed pauses of 200 or 300 ms space them, and the
        // series plus the 8 s wait takes about 9.2 s before WiFi is tried.
        delay(200)

        // 2. 功能列表查询
        glassBle.sendFrame(buildGetSupportFunction())
        delay(200)

        // 3. 同步动作
        glassBle.sendFrame(buildActionSync())
        delay(200)

        // 4. 查询注册信息
        glassBle.sendFrame(Ac55Frame.buildCmd(Ac55Command.GET_CUSTOMER.cmd, 0))
        delay(300)

        // 5. 时间设置
        glassBle.sendFrame(buildSetTime(System.currentTimeMillis() / 1000))
        // The time frame carries whole seconds, because integer division drops the remainder:
        // 5_432 ms would be sent as 5.
        delay(300)

        // 6. 触发设备 WiFi OTA
        glassBle.sendFrame(buildApWifiOta())
        AppLogger.i(TAG, "AP WiFi OTA 已发送，等 8s…")
        delay(8000)

        // ── CMD 0x42 查询设备文件数（后台，不影响主流程）──
        val cmdQueryJob = scope.launch {
            // Launched in the class scope rather than as a child of this run, so cancelling the
            // run does not stop it. It is cancelled by hand on the empty-list and normal exits;
            // otherwise it ends when a matching frame arrives or the 30 s timeout fires.
            try {
                glassBle.sendFrame(Ac55Frame.buildCmd(Ac55Command.BLE_PHOTO_END.cmd, 0x51))  // CMD 0x40, param 0x51
                val resp = withTimeout(30_000) {
                    // The command value is masked to 0..255 so that a signed byte still compares
                    // equal to 0x42. Shorter payloads are ignored because two bytes are read
                    // below.
                    glassBle.frames.first {
                        (it.cmd.toInt() and 0xFF) == 0x42 && it.payload.size >= 2
                    }
                }
                // Big-endian 16-bit count: payload 0x01, 0x2C gives 1 × 256 + 44 = 300.
                val devFileCount = ((resp.payload[0].toInt() and 0xFF) shl 8) or
                        (resp.payload[1].toInt() and 0xFF)
                AppLogger.i(TAG, "眼镜设备文件数: $devFileCount")
                _state.update { it.copy(deviceFileCount = devFileCount) }
            } catch (e: Exception) {
                // A timeout throws TimeoutCancellationException, which this catch also takes, so a
                // missing reply only logs a warning.
                AppLogger.w(TAG, "CMD 0x42 无响应")
            }
        }

        // ── WiFi 连接 ──
        _state.update { SyncState(phase = Phase.CONNECTING, message = "连接眼镜WiFi…") }

        // A null pwd falls back to the default. The 2 s pause below runs whether or not the join
        // succeeded, before the result is checked.
        val connected = wifiConnector.connectToDevice(ssid, pwd ?: GLASS_PWD, timeoutMs = 45_000)
        delay(2000)

        if (!connected) {
            _state.update {
                SyncState(phase = Phase.ERROR, error = "连接 $ssid 超时")
            }
            return
        }
        delay(1000)

        // ── 获取文件列表 ──
        _state.update { SyncState(phase = Phase.DOWNLOADING, message = "获取文件列表…") }

        val fileList = fetchFiles()
        AppLogger.i(TAG, "眼镜文件列表: ${fileList.size} 个文件")

        // fetchFiles also returns an empty list when every URL failed, so that case ends as
        // COMPLETE rather than ERROR.
        if (fileList.isEmpty()) {
            _state.update { SyncState(phase = Phase.COMPLETE, message = "眼镜无新文件", progress = 1f) }
            cmdQueryJob.cancel()
            return
        }

        // ── 下载文件 ──
        outputDir.mkdirs()
        val total = fileList.size
        var downloaded = 0

        _state.update {
            SyncState(phase = Phase.DOWNLOADING, message = "下载中 0/$total", totalFiles = total)
        }

        // 下载期间每 3s 请求一次眼镜根路径保活
        var keepAliveRunning = true
        // Requests the root URL every 3 s while files transfer, and ignores both results and
        // failures. Clearing the flag stops the loop at its next check, and the cancel below ends
        // a pending delay at once.
        val keepAliveJob = scope.launch {
            while (keepAliveRunning) {
                delay(3_000)
                if (keepAliveRunning) {
                    try { glassesClient().newCall(Request.Builder().url("http://$GLASS_IP/").build()).execute().close() }
                    catch (_: Exception) {}
                }
            }
        }

        for (path in fileList) {
            // A cancellation thrown inside a download is caught here like any failure, so the loop
            // carries on. The ensureActive check after the loop is what ends the run.
            try {
                downloadFile(path, outputDir)
                downloaded++
                // 下载成功后删除眼镜端文件
                deleteRemoteFile(path)
                // Progress counts only successes: with 3 of 8 files done it is 3 / 8 = 0.375.
                _state.update {
                    SyncState(
                        phase = Phase.DOWNLOADING,
                        message = "$downloaded/$total",
                        totalFiles = total,
                        downloaded = downloaded,
                        progress = downloaded.toFloat() / total,
                    )
                }
            } catch (e: Exception) {
                AppLogger.w(TAG, "眼镜文件下载失败: $path — ${e.message}")
            }
        }

        // ── 收尾 ──
        keepAliveRunning = false
        keepAliveJob.cancel()
        cmdQueryJob.cancel()
        // A cancel during the downloads ends here, as IDLE, not as COMPLETE.
        currentCoroutineContext().ensureActive()
        // progress is set to 1 even when some files failed, while the message still shows the real
        // count, such as 6 of 8.
        _state.update {
            SyncState(
                phase = Phase.COMPLETE,
                message = "完成 $downloaded/$total",
                totalFiles = total,
                downloaded = downloaded,
                progress = 1f,
            )
        }
    }

    /**
     * 从眼镜 HTTP 服务获取文件列表。
     * 依次尝试多个 URL，先按 JSON 解析，再按 HTML 链接解析。
     */
    private suspend fun fetchFiles(): List<String> = withContext(Dispatchers.IO) {
        // Returns the list from the first URL, taken in the order below, whose body yields at
        // least one name. A non-success code, a missing body or a parse that finds nothing moves
        // on to the next URL.
        val client = glassesClient()

        val urls = listOf(
            "http://$GLASS_IP/app/getfilelist",
            "http://$GLASS_IP/?custom=1&cmd=4003&str=A:%5CDCIM%5C100HUNTI%5C",
            "http://$GLASS_IP/files/media.config",
            "http://$GLASS_IP$MEDIA_PATH",
            "http://$GLASS_IP/?custom=1&cmd=3015",
        )

        AppLogger.i(TAG, "尝试 ${urls.size} 个 URL 获取眼镜文件列表...")

        for (url in urls) {
            try {
                val resp = client.newCall(Request.Builder().url(url).build()).execute()
                if (!resp.isSuccessful) {
                    AppLogger.w(TAG, "HTTP ${resp.code}: $url")
                    resp.close()
                    continue
                }
                val body = resp.body?.string() ?: continue
                AppLogger.i(TAG, "HTTP 200: $url → ${body.take(150)}")

                // 策略 1: JSON 解析
                try {
                    // The nested form is tried first: {"info":[{"files":[{"name":"a.jpg"}]}]}
                    // gives ["a.jpg"]. Entries without a files array are skipped, and so are empty
                    // names.
                    val json = JSONObject(body)
                    val info = json.optJSONArray("info")
                    val files = mutableListOf<String>()

                    if (info != null) {
                        for (i in 0 until info.length()) {
                            val entry = info.optJSONObject(i)
                            val arr = entry?.optJSONArray("files")
                            if (arr != null) {
                                for (j in 0 until arr.length()) {
                                    arr.optJSONObject(j)?.optString("name")?.let {
                                        if (it.isNotEmpty()) files.add(it)
                                    }
                                }
                            }
                        }
                    }

                    if (files.isEmpty()) {
                        // This fallback runs only when the nested form gave nothing. It reads a
                        // top-level files array, or data when files is not an array, and ["x.mp4"]
                        // gives ["x.mp4"].
                        val directPaths = json.optJSONArray("files") ?: json.optJSONArray("data")
                        if (directPaths != null && directPaths.length() > 0) {
                            for (i in 0 until directPaths.length()) {
                                val obj = directPaths.optJSONObject(i)
                                // optString never returns null, so an object element gives its
                                // name, or "" when it has none, which is skipped. getString is
                                // reached only for non-object elements. If it throws, the JSON
                                // strategy is abandoned and HTML parsing is tried.
                                val name = obj?.optString("name") ?: directPaths.getString(i) ?: continue
                                if (name.isNotEmpty()) files.add(name)
                            }
                        }
                    }

                    if (files.isNotEmpty()) {
                        AppLogger.i(TAG, "从 $url 获取 ${files.size} 个文件")
                        return@withContext files
                    }
                } catch (_: Exception) { /* 非JSON，尝试HTML */ }

                // 策略 2: HTML 解析
                try {
                    // A body that parsed as JSON but held no names reaches this point too, and so
                    // does one that was not JSON.
                    val files = ArrayList<String>()
                    // Matches only anchors written exactly as <a href="..."> with nothing else in
                    // the tag. Links ending in / are treated as directories and skipped. The rest
                    // are percent-decoded, so a%20b.jpg becomes a b.jpg.
                    val hrefRegex = Regex("<a\\s+href\\s*=\\s*\"([^\"]+)\"\\s*>", RegexOption.IGNORE_CASE)
                    for (match in hrefRegex.findAll(body)) {
                        var href = match.groupValues[1]
                        if (href == "/" || href == "../" || href.endsWith("/")) continue
                        href = URLDecoder.decode(href, "UTF-8")
                        files.add(href)
                    }
                    if (files.isNotEmpty()) {
                        AppLogger.i(TAG, "从 $url 解析 ${files.size} 个文件")
                        return@withContext files
                    }
                } catch (e: Exception) {
                    AppLogger.w(TAG, "URL $url 失败: ${e.message}")
                }
            } catch (e: Exception) {
                AppLogger.w(TAG, "URL $url 失败: ${e.message}")
            }
        }

        AppLogger.w(TAG, "所有URL均失败，眼镜无文件")
        emptyList()
    }

    /**
     * 下载单个文件到本地目录。
     * 尝试多路径：根路径→DCIM 子路径。
     */
    private suspend fun downloadFile(remotePath: String, dir: File) = withContext(Dispatchers.IO) {
        // The last path segment names the local file. A path ending in / has no last segment, so a
        // name of the form glass_ plus the current millis is used.
        val rawName = remotePath.substringAfterLast('/')
        val safeName = rawName.ifEmpty { "glass_${System.currentTimeMillis()}" }

        // Each segment is encoded on its own so the slashes survive. URLEncoder writes a space as
        // +, which is then turned into %20, while a literal + was already written as %2B. For
        // example, a b+c.jpg becomes a%20b%2Bc.jpg.
        val encoded = remotePath.split("/").joinToString("/") {
            URLEncoder.encode(it, "UTF-8").replace("+", "%20")
        }

        val client = glassesClient()
        var lastErr = ""

        // The host root is tried first, then the media prefix. The first response with code
        // exactly 200 is saved and ends the method; any other code or exception records lastErr
        // and moves to the next URL.
        for (fullUrl in listOf("http://$GLASS_IP/$encoded", "http://$GLASS_IP$MEDIA_PATH$encoded")) {
            try {
                val resp = client.newCall(Request.Builder().url(fullUrl).build()).execute()
                if (resp.code != 200) { lastErr = "HTTP ${resp.code}"; resp.close(); continue }
                val body = resp.body ?: continue

                // Extension matching ignores case, so IMG_1.JPG goes to photos and CLIP.MOV goes
                // to videos. Anything else goes to documents.
                val subDir = when {
                    safeName.endsWith(".jpg", true) || safeName.endsWith(".jpeg", true) ||
                    safeName.endsWith(".png", true) -> "photos"
                    safeName.endsWith(".mp4", true) || safeName.endsWith(".avi", true) ||
                    safeName.endsWith(".mov", true) -> "videos"
                    else -> "documents"
                }
                val targetDir = File(dir, subDir).apply { mkdirs() }
                // The body is streamed to the file, and an existing local file with the same name
                // is overwritten. A transfer cut midway leaves no partial file.
                val target = File(targetDir, safeName)
                val size = try {
                    FileOutputStream(target).use { out -> body.byteStream().use { it.copyTo(out) } }
                } catch (e: IOException) { target.delete(); throw e }
                AppLogger.i(TAG, "downloaded $safeName (${size}B)")
                return@withContext
            } catch (e: Exception) {
                lastErr = e.message ?: "unknown"
            }
        }
        // Reached only after both URLs failed, so the message carries the last error. runSync's
        // per-file catch logs it and skips the count and the delete.
        throw IOException("download $remotePath: $lastErr")
    }

    /**
     * 删除眼镜端已下载的文件，最多尝试 2 次。
     * 失败不阻塞同步流程。
     */
    private suspend fun deleteRemoteFile(devicePath: String) {
        // 删除前稍作等待
        delay(300)

        // Any HTTP response, whatever its code, ends the method. Only an exception leads to the
        // single retry after 500 ms, and a second failure is only logged.
        val deleteUrl = "http://$GLASS_IP/app/deletefile?file=$devicePath"
        for (attempt in 1..2) {
            try {
                val resp = glassesClient().newCall(Request.Builder().url(deleteUrl).build()).execute()
                AppLogger.i(TAG, "眼镜删除设备文件 $devicePath → HTTP ${resp.code} (尝试$attempt)")
                resp.close()
                return
            } catch (e: Exception) {
                if (attempt == 2) AppLogger.w(TAG, "眼镜删除设备文件失败(非致命): $devicePath — ${e.message}")
                else delay(500)
            }
        }
    }

    fun cancel() {
        // State goes to IDLE at once. The job's finally block still sends the AP-off frame and
        // clears the network binding when it unwinds. With no job, only the state is reset.
        job?.cancel()
        _state.value = SyncState(phase = Phase.IDLE)
    }

    private fun <T> MutableStateFlow<T>.update(block: (T) -> T) {
        // Reads the current value, applies block and stores the result. Most callers ignore the
        // old value and build a new SyncState, while the file-count query copies it.
        value = block(value)
    }
}
