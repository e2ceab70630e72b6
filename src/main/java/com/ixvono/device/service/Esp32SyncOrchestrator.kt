/*
 * Runs one sync with the ESP32 pendant. Over BLE it gets an HTTP AES key onto the device and asks
 * the device to raise its hotspot. It then joins that hotspot, probes the device, lists and
 * downloads recordings into soundsDir, and transcribes the new files into TranscriptRepository.
 * startSync guards each run with the syncRunning flag and a generation counter, and runs
 * runSyncFlow on an IO scope. cancel clears that flag, and the download and transcription loops
 * check it before each file. The outcome is published only through the state flow, and finishSync
 * and cancel clear the device network shared by WifiConnector and SyncManager.
 */
package com.ixvono.device.service

import android.content.Context
import android.net.ConnectivityManager
import android.util.Log
import com.ixvono.device.HostSettings
import com.ixvono.device.IxvonoApp
import com.ixvono.device.data.db.TranscriptEntity
import com.ixvono.device.device.ble.BleManager
import com.ixvono.device.device.ble.Esp32BleManager
import com.ixvono.device.protocol.crypto.Crypto
import com.ixvono.device.protocol.esp32.Esp32Action
import com.ixvono.device.protocol.esp32.Esp32Response
import com.ixvono.device.repository.DeviceRepository
import com.ixvono.device.repository.TranscriptRepository
import java.io.File
import java.util.Calendar
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * ESP32 同步编排器。
 *
 * 完整流程：
 *   BLE 下发加密密钥(set_http_key) → BLE 发送 ap 指令 → 连接设备热点 →
 *   HTTP 获取文件列表 → 逐个下载到 soundsDir → 批量转写。
 *
 * - 设备热点：SSID=BL-XingKou-A271, 密码=12345678, IP=192.168.4.1:80
 */
class Esp32SyncOrchestrator(
    private val esp32Ble: Esp32BleManager,
    private val wifiConnector: WifiConnector,
    internal val syncManager: SyncManager,
    private val deviceRepo: DeviceRepository,
    private val soundsDir: File,
    private val transcriptRepo: TranscriptRepository,
) {
    /**
     * AP_IP and AP_PORT are getters, so every read returns the current HostSettings values, not
     * values fixed when the class loads.
     */
    companion object {
        const val TAG = "Esp32Sync"
        const val AP_SSID = "BL-XingKou-A271"
        const val AP_PWD = "12345678"
        val AP_IP get() = HostSettings.pendantHost
        val AP_PORT get() = HostSettings.pendantPort
    }

    /**
     * Phases appear in the order runSyncFlow moves through them. COMPLETE and ERROR are end
     * states, and IDLE comes back through cancel or a cancelled job.
     */
    enum class Phase {
        IDLE,           // 空闲
        BLE_KEY,        // 下发加密密钥
        BLE_AP,         // 发送 ap 指令
        WIFI_CONNECT,   // 连接设备热点
        PROBE,          // /status 探活
        LISTING,        // 获取文件列表
        DOWNLOADING,    // 下载文件
        TRANSCRIBING,   // 批量转写
        COMPLETE,       // 完成
        ERROR,          // 失败
    }

    /**
     * progress is a fraction from 0 to 1: syncedFiles/totalFiles while downloading and index/total
     * while transcribing. error is only set together with Phase.ERROR.
     */
    data class SyncState(
        val phase: Phase = Phase.IDLE,
        val message: String = "",
        val progress: Float = 0f,
        val totalFiles: Int = 0,
        val syncedFiles: Int = 0,
        val error: String? = null,
    )

    data class ApInfo(val ssid: String, val pwd: String?, val ip: String, val port: Int)

    private val _state = MutableStateFlow(SyncState())
    val state: StateFlow<SyncState> = _state.asStateFlow()
    /**
     * Holds the coroutine launched by the latest startSync, so cancel can stop it.
     */
    private var job: Job? = null

    private val apReqSeq = AtomicInteger(0)

    /**
     * SupervisorJob keeps a failure in one child, such as a keep-alive coroutine, from cancelling
     * the sync job or its siblings.
     */
    private val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())

    /**
     * 是否正在同步中，通过 CAS 防止重复启动。
     */
    private val syncRunning = AtomicBoolean(false)
    /** Counts the syncs started, so an old job's finally leaves a newer sync's flag alone. */
    private val syncGeneration = AtomicInteger(0)

    /** 开始同步（需 BLE 已连接） */
    fun startSync() {
        // Only one sync may run at a time. Every exit path below, including the early BLE-state
        // return and the job's finally block, resets this flag to false, the finally block only
        // while no newer sync has started since.
        if (!syncRunning.compareAndSet(false, true)) {
            AppLogger.w(TAG, "同步已在运行中，忽略重复请求")
            return
        }
        // The job below captures this run's number. If cancel and a new startSync happen before
        // the job ends, the finally block sees a newer number and leaves the new run's flag set.
        val generation = syncGeneration.incrementAndGet()
        AppLogger.i(TAG, "开始同步流程")

        // Only CONNECTED or DISCOVERING may proceed. Any other state ends in ERROR without
        // launching a job, and the flag is reset so a later call can try again.
        val bleState = esp32Ble.state.value
        if (bleState != BleManager.State.CONNECTED &&
            bleState != BleManager.State.DISCOVERING) {
            AppLogger.w(TAG, "ESP32 BLE 状态异常: $bleState，无法同步")
            _state.update { SyncState(Phase.ERROR, error = "ESP32 BLE 异常: $bleState") }
            syncRunning.set(false)
            return
        }
        AppLogger.i(TAG, "BLE 状态: $bleState，启动同步...")

        // 启动前台服务
        try {
            // The service is started before the job launches, and it is stopped both in the job's
            // finally block and in cancel.
            SyncForegroundService.start(IxvonoApp.instance)
        } catch (e: Exception) {
            // 启动失败时忽略，同步照常进行
        }

        // Cancellation is caught separately so a cancelled run returns to IDLE instead of ERROR.
        // On the JVM, coroutine cancellation throws the java.util.concurrent CancellationException
        // type.
        job = scope.launch {
            try {
                runSyncFlow()
            } catch (e: CancellationException) {
                Log.i(TAG, "sync cancelled")
                _state.update { SyncState(Phase.IDLE) }
            } catch (e: Exception) {
                Log.e(TAG, "sync failed", e)
                AppLogger.e(TAG, "同步失败", e)
                _state.update { SyncState(Phase.ERROR, error = e.message) }
            } finally {
                if (syncGeneration.get() == generation) syncRunning.set(false)
                try { SyncForegroundService.stop(IxvonoApp.instance) } catch (_: Exception) {}
                // Failed and cancelled syncs leave the device's network too, not only finishSync.
                IxvonoApp.instance.getSystemService(ConnectivityManager::class.java)?.bindProcessToNetwork(null)
            }
        }
    }

    /**
     * A return after the hotspot fails skips finishSync, and startSync's finally block still
     * unbinds the process network. The outer try/finally here stops the keep-alive on every exit,
     * including exceptions.
     */
    private suspend fun runSyncFlow() {
        // 下载开始时启动保活协程，结束时取消
        val keepAlive = AtomicBoolean(false)
        var keepAliveJob: Job? = null

        try {
        // Step 1: BLE 下发 AES 加密密钥（如果没有缓存的密钥）
        val aesKey: String = deviceRepo.getHttpAesKey()?.takeIf { it.isNotEmpty() }
            ?.also { AppLogger.i(TAG, "使用缓存的 AES 密钥，跳过 BLE 下发") } ?: run {
            // The new key is stored once the device acknowledges it, so a failed BLE write or a
            // missing ack has the next sync send a new one.
            val newKey = Crypto.randomKeyB64()
            _state.update { SyncState(Phase.BLE_KEY, "下发加密密钥…") }
            try {
                esp32Ble.sendCommand(Esp32Action.SET_HTTP_KEY, newKey)
                // Returns null when no SetHttpKeyAck with ok=true arrives in time. A negative ack
                // is treated the same as silence.
                val response = waitForResponse(5000) { it is Esp32Response.SetHttpKeyAck && it.ok }
                if (response != null) {
                    deviceRepo.setHttpAesKey(newKey)
                    AppLogger.i(TAG, "set_http_key 已确认")
                } else {
                    AppLogger.i(TAG, "set_http_key 未收到回执")
                }
            } catch (e: Exception) {
                AppLogger.w(TAG, "set_http_key 失败，使用已有密钥")
            }
            // newKey is the result in every branch, so this run uses it for listing and
            // downloading whether or not it was acknowledged.
            newKey
        }

        // Step 2: BLE 发送 ap 指令（激活热点），最多 2 次
        var connected = false
        // Makes two rounds at most. Each round sends SYNC_AP, waits up to 5 s for a ready ApReady,
        // connects with a 20 s timeout and then probes up to ten times, so one round can take
        // about 35 s.
        for (attempt in 1..2) {
            _state.update { SyncState(Phase.BLE_AP, "开启设备热点 ($attempt/2)…") }
            try {
                // A failed BLE write is swallowed, so the wait and the Wi-Fi attempt still happen.
                try { esp32Ble.sendCommand(Esp32Action.SYNC_AP) } catch (_: Exception) {}
                withTimeout(5000) {
                    esp32Ble.awaitResponse { r -> r is Esp32Response.ApReady && r.ready }
                }
                AppLogger.i(TAG, "ap 帧已确认")
            } catch (e: Exception) {
                AppLogger.w(TAG, "未收到 ap 帧，直接尝试连接")
            }

            // 连接设备热点
            _state.update { SyncState(Phase.WIFI_CONNECT, "连接设备热点…") }
            wifiConnector.connectToDevice(AP_SSID, AP_PWD, timeoutMs = 20000)
            // SyncManager is given the connector's current network after every connect: here, in
            // reconnectWifi, and when it is null inside the download retry loop.
            syncManager.deviceNetwork = wifiConnector.deviceNetwork

            // 探活重试，最多 10 次
            connected = false
            // Each probe waits 1 s first, so success on the third probe is logged as 3s.
            for (probeCount in 1..10) {
                delay(1000)
                if (syncManager.probeStatus(AP_IP, AP_PORT)) {
                    connected = true
                    AppLogger.i(TAG, "设备可达 (尝试$attempt, ${probeCount}s)")
                    break
                }
            }
            if (connected) break
            AppLogger.w(TAG, "连接失败，重试 ($attempt/2)")
        }

        if (!connected) {
            _state.update { SyncState(Phase.ERROR, error = "无法连接设备热点，请确认设备已开机") }
            // Leaves ERROR set and returns without finishSync.
            return
        }

        // Step 4: 获取文件列表
        _state.update { SyncState(Phase.LISTING, "获取文件列表…") }
        // Any exception thrown here reaches startSync's catch and ends the run in ERROR.
        val files = syncManager.listFiles(AP_IP, AP_PORT, aesKey)
        AppLogger.i(TAG, "文件列表: ${files.size} 个文件")

        // An empty list ends in COMPLETE with progress 1, and no keep-alive or transcription is
        // started.
        if (files.isEmpty()) {
            _state.update { SyncState(Phase.COMPLETE, "无新文件", 1f) }
            finishSync()
            return
        }

        // Step 5: 逐个下载
        _state.update { SyncState(Phase.DOWNLOADING, "下载中 0/${files.size}", totalFiles = files.size) }
        AppLogger.i(TAG, "开始下载 ${files.size} 个文件...")

        soundsDir.mkdirs()
        // Counts only successful reconnects, and at most three reconnect attempts are made while
        // the count stays below 3.
        var reconnectCount = 0

        // 下载与转写期间保持保活，结束时取消
        keepAlive.set(true)
        // Both keep-alive coroutines run on the orchestrator's scope, not as children of job. The
        // BLE loop stops when keepAlive is cleared, and its job is also cancelled explicitly.
        scope.launch { KeepAliveLoop(keepAlive, this@Esp32SyncOrchestrator).run() }
        // Sends KEEP_ALIVE every 30 s. The flag is checked again after each delay, so once it is
        // cleared nothing more is sent.
        keepAliveJob = scope.launch {
            while (keepAlive.get()) {
                delay(30_000)
                if (!keepAlive.get()) break
                try { esp32Ble.sendCommand(Esp32Action.KEEP_ALIVE) } catch (_: Exception) {
                    AppLogger.d(TAG, "Keep-Alive 发送失败（非致命）")
                }
            }
        }
        var downloaded = 0
        var consecutiveFailures = 0
        val failedFiles = mutableListOf<String>()
        val downloadedFiles = mutableListOf<File>()
        for (file in files) {
            // cancel clears syncRunning, so a cancelled run stops at the next file boundary, even
            // before the job's cancellation takes effect.
            if (!syncRunning.get()) {
                AppLogger.i(TAG, "用户取消同步")
                break
            }
            val cleanName = file.name.trimStart('/')
            // Leading slashes are stripped and the remaining slashes become underscores. For
            // example, "/a/b.wav" is saved as "a_b.wav" in soundsDir.
            val localFile = File(soundsDir, cleanName.replace("/", "_"))

            // 已存在且完整则跳过
            if (localFile.exists() && localFile.length() == file.size) {
                downloaded++
                _state.update { it.copy(progress = downloaded.toFloat() / files.size, syncedFiles = downloaded, message = "跳过 $cleanName") }
                consecutiveFailures = 0
                continue
            }

            // 最多尝试 3 次，失败间隔 500ms
            var success = false
            // Makes three tries, 0 to 2, with 500 ms between them and no delay after the last one.
            for (attempt in 0..2) {
                // deviceNetwork 丢失时重新取当前设备网络
                if (syncManager.deviceNetwork == null) {
                    syncManager.deviceNetwork = wifiConnector.deviceNetwork
                }

                // 断点续传 offset 从已存在的 .tmp 文件长度推断
                val tmpFile = File(soundsDir, cleanName.replace("/", "_") + ".tmp")
                // The resume offset is the current length of the name's .tmp file in soundsDir, or
                // 0 when there is none.
                val offset = if (tmpFile.exists()) tmpFile.length() else 0L
                val result = syncManager.downloadFile(
                    fileName = file.name,
                    host = AP_IP, port = AP_PORT, aesKeyB64 = aesKey,
                    outputDir = soundsDir, resumeOffset = offset,
                )
                // A non-null result is queued for transcription, and the device copy is then
                // deleted over BLE by its original name. A failed delete is only logged.
                if (result != null) {
                    downloaded++
                    downloadedFiles.add(result)
                    _state.update { it.copy(progress = downloaded.toFloat() / files.size, syncedFiles = downloaded, message = "$downloaded/${files.size}") }
                    try { esp32Ble.sendCommand(Esp32Action.DELETE, file.name) } catch (_: Exception) {
                        AppLogger.d(TAG, "删除设备文件失败(非致命): $cleanName")
                    }
                    consecutiveFailures = 0
                    success = true
                    break
                }
                // The first two failures log retry 1/2 and 2/2. The third falls through to the
                // per-file failure handling.
                if (attempt < 2) {
                    AppLogger.w(TAG, "下载失败，重试 $cleanName (${attempt + 1}/2)")
                    delay(500)
                }
            }
            if (success) continue

            // 多次尝试均失败
            consecutiveFailures++
            failedFiles.add(cleanName)

            // 连续 2 次失败才触发重连，最多重连 3 次
            if (consecutiveFailures >= 2 && reconnectCount < 3) {
                AppLogger.w(TAG, "WiFi 可能已断开，尝试重连 (${reconnectCount + 1}/3)...")
                _state.update { it.copy(message = "WiFi断开，正在重连...") }
                val ok = reconnectWifi()
                if (ok) {
                    reconnectCount++
                    consecutiveFailures = 0  // 重连成功，重置计数，立即重试当前文件
                    val tmpFile = File(soundsDir, cleanName.replace("/", "_") + ".tmp")
                    val offset = if (tmpFile.exists()) tmpFile.length() else 0L
                    val retry2 = syncManager.downloadFile(
                        fileName = file.name,
                        host = AP_IP, port = AP_PORT, aesKeyB64 = aesKey,
                        outputDir = soundsDir, resumeOffset = offset,
                    )
                    if (retry2 != null) {
                        downloaded++
                        downloadedFiles.add(retry2)
                        _state.update { it.copy(progress = downloaded.toFloat() / files.size, syncedFiles = downloaded, message = "$downloaded/${files.size}") }
                        try { esp32Ble.sendCommand(Esp32Action.DELETE, file.name) } catch (_: Exception) {}
                        success = true
                    }
                }
            }

            // Five failed files in a row stop the loop. Reconnects stop resetting the count once
            // three have succeeded or whenever one fails.
            if (!success) {
                AppLogger.w(TAG, "下载失败 ($consecutiveFailures/5): $cleanName")
                _state.update { it.copy(progress = downloaded.toFloat() / files.size, syncedFiles = downloaded, message = "失败: $cleanName") }

                // 连续 5 次硬失败 → 报错终止
                if (consecutiveFailures >= 5) {
                    // copy keeps the progress and counts already shown and only switches the phase
                    // and error.
                    _state.update { it.copy(phase = Phase.ERROR, error = "WiFi断连，5 个文件下载失败") }
                    break
                }
            }
        }

        // Five failures in a row keep the ERROR set above. Fewer failures are reported as a partial
        // COMPLETE, so the same files can be retried by the next sync.
        val failedCount = failedFiles.size
        // Derived from the counter after the loop, so it is true only when the loop broke on the
        // fifth failure.
        val stopped = consecutiveFailures >= 5
        if (stopped) {
            AppLogger.w(TAG, "同步中止: $downloaded/${files.size} 成功")
        } else if (failedCount > 0) {
            AppLogger.w(TAG, "同步部分完成: $downloaded/${files.size} 成功, $failedCount 失败")
            _state.update { SyncState(Phase.COMPLETE, "已完成 $downloaded/${files.size}（$failedCount 个失败，可重试）", 1f, files.size, downloaded) }
        } else {
            _state.update { SyncState(Phase.COMPLETE, "完成 $downloaded/${files.size} 文件", 1f, files.size, downloaded) }
        }

        // Step 6: 批量转写刚下载的录音文件（跳过已有转写记录的）
        if (downloadedFiles.isNotEmpty()) {
            AppLogger.i(TAG, "开始批量转写 ${downloadedFiles.size} 个录音文件...")
            _state.update { it.copy(phase = Phase.TRANSCRIBING, message = "正在转写录音...", progress = 0f) }
            transcribeDownloadedFiles(downloadedFiles)
            // Transcription ends in COMPLETE; the error of a stopped download stands.
            if (stopped) _state.update { it.copy(phase = Phase.ERROR) }
        }

        // 停止保活
        keepAlive.set(false)
        keepAliveJob?.cancel()
        keepAliveJob = null

        finishSync()

        } finally {
            keepAlive.set(false)
            keepAliveJob?.cancel()
        }
    }

    /**
     * 重连 WiFi：
     * 1. BLE 断开时先扫描重连 BLE
     * 2. 直接连接设备热点并探活
     * 3. 仍不通则通过 BLE 重新激活 AP 热点，再连接并探活
     */
    private suspend fun reconnectWifi(): Boolean {
        // Returns true as soon as a probe succeeds and false when every stage fails. runSyncFlow
        // uses the result to decide whether the current file gets one more try.
        AppLogger.i(TAG, "快速重连 WiFi+BEL: $AP_SSID")
        _state.update { it.copy(message = "WiFi断开，正在重连...") }

        // 清除旧的无效 deviceNetwork
        syncManager.deviceNetwork = null
        delay(1000)

        // 步骤 1: BLE 断开时先重连 BLE
        if (esp32Ble.state.value != BleManager.State.CONNECTED) {
            AppLogger.w(TAG, "BLE 已断开，先重连 BLE...")
            try {
                // 扫描并连接 BLE
                esp32Ble.startScan(onFound = { dev ->
                    esp32Ble.connect(dev)
                }, onTimeout = { AppLogger.w(TAG, "BLE 扫描超时") })
                // 等待 BLE 连接完成
                withTimeout(12000) {
                    esp32Ble.awaitBleReconnect()
                }
                AppLogger.i(TAG, "BLE 已恢复")
            } catch (e: Exception) {
                AppLogger.w(TAG, "BLE 重连失败: ${e.message}")
                // BLE 连不上则放弃重连
                return false
            }
        }

        // 步骤 2: 先尝试直接连接 WiFi
        wifiConnector.connectToDevice(AP_SSID, AP_PWD, timeoutMs = 15000)
        syncManager.deviceNetwork = wifiConnector.deviceNetwork

        // 快速探活
        var probeCount = 0
        var reachable = false
        // Makes up to ten probes 1 s apart, and probeCount ends as the number of seconds waited.
        while (probeCount < 10) {
            delay(1000)
            probeCount++
            if (syncManager.probeStatus(AP_IP, AP_PORT)) { reachable = true; break }
        }

        if (reachable) {
            AppLogger.i(TAG, "WiFi 重连成功 (${probeCount}s)")
            return true
        }

        // 步骤 3: 直连不通 → 通过 BLE 重新激活 AP 热点
        AppLogger.w(TAG, "直连失败，通过 BLE 激活热点...")
        try {
            // Unlike the first activation, a failed SYNC_AP write aborts this stage through the
            // catch. It then waits a fixed 5 s instead of waiting for ApReady.
            esp32Ble.sendCommand(Esp32Action.SYNC_AP)
            // 等待热点就绪
            delay(5000)
            wifiConnector.connectToDevice(AP_SSID, AP_PWD, timeoutMs = 15000)
            syncManager.deviceNetwork = wifiConnector.deviceNetwork

            // 再次探活
            probeCount = 0
            reachable = false
            while (probeCount < 10) {
                delay(1000)
                probeCount++
                if (syncManager.probeStatus(AP_IP, AP_PORT)) { reachable = true; break }
            }
            if (reachable) {
                AppLogger.i(TAG, "BLE 重激活成功 (${probeCount}s)")
                return true
            }
        } catch (e: Exception) {
            AppLogger.w(TAG, "BLE 重激活失败: ${e.message}")
        }
        return false
    }

    /**
     * 批量转写下载完成的录音文件。
     * 跳过已在 DB 中有非空 text 的文件；逐个调用 AsrService。
     * 单文件最终失败不中断整体流程。
     */
    private suspend fun transcribeDownloadedFiles(files: List<File>) {
        // A new AsrService is created for each batch.
        val asrService = AsrService()
        var done = 0
        val total = files.size

        for ((index, file) in files.withIndex()) {
            if (!syncRunning.get()) {
                AppLogger.i(TAG, "用户取消同步，终止转写")
                break
            }

            val fileName = file.name
            // Progress counts finished positions. With 4 files, the third one shows 0.5.
            _state.update { it.copy(
                phase = Phase.TRANSCRIBING,
                message = "转写中 ${index + 1}/$total: $fileName",
                progress = index.toFloat() / total,
            ) }

            try {
                // 跳过已在 DB 中有非空转写结果的文件
                val existing = transcriptRepo.getByFileName(fileName)
                // A file that already has non-empty text counts as done without calling the
                // service. A blank transcription result is neither stored nor counted.
                if (existing != null && !existing.text.isNullOrEmpty()) {
                    AppLogger.d(TAG, "跳过已转写文件: $fileName")
                    done++
                    continue
                }

                // 从文件名提取时间戳
                val timestamp = extractTimestampFromFileName(fileName)
                // 读取 Qwen API Key，失败时使用默认值
                val apiKey = try { deviceRepo.getQwenApiKey() } catch (_: Exception) { null }
                    ?: "sk-YOUR_API_KEY"

                AppLogger.i(TAG, "开始转写: $fileName")
                val text = asrService.transcribe(file, apiKey)
                if (text.isBlank()) {
                    AppLogger.w(TAG, "转写结果为空: $fileName")
                    continue
                }

                val duration = calculateWavDuration(file)

                // A new row gets recordedAt from the file name and syncedAt in epoch seconds. An
                // existing row keeps its own recordedAt and syncedAt and only gains the text,
                // duration, model and status.
                if (existing == null) {
                    transcriptRepo.insertOrIgnore(TranscriptEntity(
                        fileName = fileName,
                        recordedAt = timestamp,
                        durationSec = duration,
                        text = text,
                        model = AsrService.ASR_MODEL,
                        status = "completed",
                        syncedAt = System.currentTimeMillis() / 1000,
                    ))
                } else {
                    // 已有记录但 text 为空 → 补更新
                    transcriptRepo.update(existing.copy(
                        durationSec = duration,
                        text = text,
                        model = AsrService.ASR_MODEL,
                        status = "completed",
                    ))
                }
                done++
                AppLogger.i(TAG, "转写完成: $fileName (${text.length} 字)")
            } catch (e: Exception) {
                // 非致命：记录 warning，继续下一个
                AppLogger.w(TAG, "转写失败(非致命): $fileName - ${e.message}")
            }
        }

        AppLogger.i(TAG, "批量转写完成: $done/$total 成功")
        // Always sets COMPLETE, even when some files failed. runSyncFlow re-applies ERROR when the
        // download had stopped.
        _state.update { it.copy(
            phase = Phase.COMPLETE,
            message = "转写完成 $done/$total",
            progress = 1f,
        ) }

        // 刷新上下文缓存
        transcriptRepo.invalidateContextCache()
    }

    /**
     * 从文件名提取 Unix 秒时间戳。
     * 文件名中包含 YYYYMMDD_HHMMSS，按本地时区解析为 epoch 秒；无法解析时返回当前时间
     */
    private fun extractTimestampFromFileName(fileName: String): Long {
        return try {
            // Matches the first run of eight digits, an underscore and six digits anywhere in the
            // name. Month is reduced by one because Calendar months are zero-based, and the
            // default lenient Calendar in the local zone rolls out-of-range fields over instead of
            // throwing.
            val re = Regex("(\\d{4})(\\d{2})(\\d{2})_(\\d{2})(\\d{2})(\\d{2})")
            val m = re.find(fileName)
            if (m == null) return System.currentTimeMillis() / 1000

            val (y, mo, d, h, mi, s) = m.destructured
            val cal = Calendar.getInstance()
            cal.set(y.toInt(), mo.toInt() - 1, d.toInt(), h.toInt(), mi.toInt(), s.toInt())
            cal.set(Calendar.MILLISECOND, 0)
            cal.timeInMillis / 1000
        } catch (_: Exception) {
            AppLogger.w(TAG, "解析文件名时间戳失败: $fileName")
            System.currentTimeMillis() / 1000
        }
    }

    /**
     * 从 WAV 文件头计算录音时长（秒）。
     * 解析失败时按 16kHz, 16-bit, mono（32000 bytes/s）估算。
     */
    private fun calculateWavDuration(file: File): Int {
        return try {
            // A file missing or shorter than the header returns 0, below the minimum of 1 used
            // elsewhere.
            if (!file.exists() || file.length() < AsrService.HEADER_LEN) return 0
            val header = file.inputStream().use { it.readNBytes(AsrService.HEADER_LEN) }
            // bytes 24-27: sample rate (little-endian)
            val sampleRate = (header[24].toInt() and 0xFF) or
                    ((header[25].toInt() and 0xFF) shl 8) or
                    ((header[26].toInt() and 0xFF) shl 16) or
                    ((header[27].toInt() and 0xFF) shl 24)
            // bytes 22-23: num channels (little-endian)
            val channels = (header[22].toInt() and 0xFF) or ((header[23].toInt() and 0xFF) shl 8)
            // bytes 34-35: bits per sample (little-endian)
            val bitsPerSample = (header[34].toInt() and 0xFF) or ((header[35].toInt() and 0xFF) shl 8)
            val bytesPerSample = bitsPerSample / 8
            val dataSize = file.length() - AsrService.HEADER_LEN
            // Example: 16000 Hz, 16-bit mono and 320000 data bytes give 320000 / 2 / 16000 = 10 s,
            // rounded down and never below 1. A zero divisor throws ArithmeticException, which
            // leads to the estimate below.
            maxOf(1, (dataSize / (bytesPerSample * channels) / sampleRate).toInt())
        } catch (_: Exception) {
            AppLogger.w(TAG, "计算 WAV 时长失败: ${file.name}")
            // 按 16kHz 16-bit mono 兜底
            maxOf(1, ((file.length() - AsrService.HEADER_LEN) / 32000).toInt())
        }
    }

    /**
     * Sends SYNC_DONE over BLE first and then drops the device network from both holders and
     * unbinds the process. Every step swallows its errors, so the method does not throw.
     */
    private suspend fun finishSync() {
        // 通知设备同步结束
        try { esp32Ble.sendCommand(Esp32Action.SYNC_DONE) } catch (_: Exception) {}
        syncManager.deviceNetwork = null
        // 解绑进程默认网络
        try {
            val cm = IxvonoApp.instance.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            cm.bindProcessToNetwork(null)
        } catch (_: Exception) {}
        wifiConnector.deviceNetwork = null
    }

    /**
     * The flag is cleared first so the loops stop at their next check, and the job is then
     * cancelled. The state is reset to IDLE at once, and a new startSync can begin immediately,
     * which is what syncGeneration handles.
     */
    fun cancel() {
        syncRunning.set(false)
        job?.cancel()
        wifiConnector.deviceNetwork = null
        syncManager.deviceNetwork = null
        syncManager.reset()
        _state.value = SyncState()
        try { SyncForegroundService.stop(IxvonoApp.instance) } catch (_: Exception) {}
    }

    /**
     * Waits in 500 ms windows until timeoutMs has passed and returns the first response that
     * matches predicate, or null. A 5000 ms call makes about ten windows.
     */
    private suspend fun waitForResponse(
        timeoutMs: Long = 10000,
        predicate: (Esp32Response) -> Boolean,
    ): Esp32Response? {
        val start = System.currentTimeMillis()
        while (System.currentTimeMillis() - start < timeoutMs) {
            try {
                return withTimeout(500) { esp32Ble.awaitResponse(predicate) }
            } catch (_: TimeoutCancellationException) { /* retry */ }
        }
        return null
    }

    /** StateFlow.update 实现 */
    private fun <T> MutableStateFlow<T>.update(block: (T) -> T) {
        value = block(value)
    }
}
