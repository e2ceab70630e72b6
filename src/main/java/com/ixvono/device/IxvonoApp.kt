/*
 * Application subclass that serves as the app-wide container for shared components and pairs the
 * phone with its two BLE peripherals by app visibility. Most components are lazy properties built
 * on first access. Several orchestrators share one WifiConnector and the same BLE managers. When
 * the app comes to the foreground, autoConnectDevices scans and connects both devices in parallel.
 * When it goes to the background, autoDisconnectIfIdle drops both links unless a connect or a sync
 * is still running. onCreate also starts collectors that, on every CONNECTED state, send a time
 * sync to the ESP32 and save the MAC address.
 */
package com.ixvono.device

import android.app.Application
import com.ixvono.device.data.api.ApiClient
import com.ixvono.device.data.api.BackendApi
import com.ixvono.device.data.db.IxvonoDatabase
import com.ixvono.device.data.prefs.PrefsManager
import com.ixvono.device.device.ble.BleManager
import com.ixvono.device.device.ble.Esp32BleManager
import com.ixvono.device.device.glass.GlassBleManager
import com.ixvono.device.protocol.esp32.Esp32Action
import com.ixvono.device.repository.DeviceRepository
import com.ixvono.device.repository.TranscriptRepository
import com.ixvono.device.repository.UserRepository
import com.ixvono.device.service.AppLifecycleManager
import com.ixvono.device.service.AppLogger
import com.ixvono.device.service.Esp32SyncOrchestrator
import com.ixvono.device.service.GlassPhotoService
import com.ixvono.device.service.GlassSyncOrchestrator
import com.ixvono.device.service.NetworkMonitor
import com.ixvono.device.service.SyncManager
import com.ixvono.device.service.WifiConnector
import java.io.File
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.flow.first

class IxvonoApp : Application() {

    /**
     * Each lazy property here is built on first access, so nothing is created until some caller
     * reads it.
     */
    val prefsManager: PrefsManager by lazy { PrefsManager(this) }

    // 全局 BackendApi（带正确 base URL）
    val backendApi: BackendApi by lazy { buildBackendApi() }

    // 全局 BLE 管理器
    val esp32Ble: Esp32BleManager by lazy { Esp32BleManager(this) }
    val glassBle: GlassBleManager by lazy { GlassBleManager(this) }

    /**
     * 是否有对话页面处于活跃状态。
     */
    @Volatile
    var isConversationActive = false

    // 全局数据库（按用户 ID 隔离的单例）
    val database: IxvonoDatabase by lazy {
        // The database is always opened with the fixed user id "default", whichever user is signed
        // in.
        IxvonoDatabase.forUser(this, "default")
    }

    // 小智转录仓库
    val transcriptRepo: TranscriptRepository by lazy {
        TranscriptRepository(database.transcriptDao())
    }

    // 用户相关仓库
    val userRepo: UserRepository by lazy {
        // The repository gets a lambda, not the API, so backendApi is only resolved when the
        // repository calls it.
        UserRepository(prefsManager) { backendApi }
    }
    val deviceRepo: DeviceRepository by lazy {
        DeviceRepository(prefsManager)
    }

    // Token 缓存
    @Volatile
    var tokenCache: String? = null

    // ESP32 同步调度器
    val syncManager: SyncManager by lazy { SyncManager() }
    val networkMonitor: NetworkMonitor by lazy { NetworkMonitor(this) }
    val wifiConnector: WifiConnector by lazy { WifiConnector(this) }

    /**
     * This orchestrator shares wifiConnector with the two glass services, and esp32Ble with the
     * auto-connect code below.
     */
    val esp32SyncOrchestrator: Esp32SyncOrchestrator by lazy {
        Esp32SyncOrchestrator(
            esp32Ble = esp32Ble,
            wifiConnector = wifiConnector,
            syncManager = syncManager,
            deviceRepo = deviceRepo,
            soundsDir = File(filesDir, "sounds"),
            transcriptRepo = transcriptRepo
        )
    }

    val glassPhotoService: GlassPhotoService by lazy {
        GlassPhotoService(
            glassBle = glassBle,
            wifiConnector = wifiConnector,
            outputDir = File(filesDir, "glasses/photos")
        )
    }

    /**
     * Photos from GlassPhotoService go to glasses/photos, which sits inside this orchestrator's
     * glasses directory.
     */
    val glassSyncOrchestrator: GlassSyncOrchestrator by lazy {
        GlassSyncOrchestrator(
            glassBle = glassBle,
            wifiConnector = wifiConnector,
            outputDir = File(filesDir, "glasses")
        )
    }

    // ========== 小智+小白+锁屏 联合自动连接/断开 ==========

    private val autoConnecting = AtomicBoolean(false)
    /**
     * SupervisorJob keeps one failed child from cancelling the others, such as the long-lived
     * collectors started in onCreate. The Main dispatcher runs every child on the UI thread.
     */
    private val autoConnectScope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    /**
     * Nothing is wired until onCreate calls init().
     */
    val appLifecycle: AppLifecycleManager by lazy {
        AppLifecycleManager(
            app = this,
            onForeground = {
                AppLogger.i("IxvonoApp", "app → foreground，自动连接设备")
                autoConnectDevices()
            },
            onBackground = {
                AppLogger.i("IxvonoApp", "app → background，自动断开设备")
                autoDisconnectIfIdle()
            }
        )
    }

    /** 服务器基地址（https://IP:PORT/api），目前固定使用服务器地址 */
    fun resolveBaseUrl(): String {
        return HostSettings.backendBaseUrl
    }

    fun buildBackendApi(): BackendApi {
        return ApiClient.createBackendApi(resolveBaseUrl()) { tokenCache }
    }

    /**
     * 开锁/亮屏时自动连接所有设备（小智 + 小白）。
     * 并行发起连接，互不干扰；通过 autoConnecting 标志避免重复扫描。
     */
    private fun autoConnectDevices() {
        AppLogger.i("IxvonoApp", "autoConnectDevices() 被调用, autoConnecting=${autoConnecting.get()}")

        // Atomic check-and-set: only the first caller flips false to true and proceeds. Later
        // calls return at once until the finally block clears the flag.
        if (!autoConnecting.compareAndSet(false, true)) {
            AppLogger.d("IxvonoApp", "自动连接已在运行中，跳过")
            return
        }

        autoConnectScope.launch {
            try {
                AppLogger.i("IxvonoApp", "开始自动连接...")

                // Both run at once on Main, interleaving at suspension points, so the total wait
                // is roughly the slower of the two.
                val espDeferred = async { ensureEspConnected() }
                val glassDeferred = async { ensureGlassConnected() }

                val espOk = espDeferred.await()
                // ensureEspConnected and ensureGlassConnected catch their own failures and return
                // false. The outer catch only sees errors raised outside them.
                val glassOk = glassDeferred.await()

                AppLogger.i("IxvonoApp", "自动连接结果: ESP32=$espOk 眼镜=$glassOk")
            } catch (e: Exception) {
                AppLogger.e("IxvonoApp", "自动连接异常", e)
            } finally {
                // The flag is reset on success, on failure and on cancellation, so the next
                // foreground event can try again.
                autoConnecting.set(false)
            }
        }
    }

    private suspend fun ensureEspConnected(): Boolean = withContext(Dispatchers.Main) {
        if (esp32Ble.state.value == BleManager.State.CONNECTED) return@withContext true
        // Two attempts with a 15 s wait each and a 2 s pause between them. That is about 32 s of
        // waiting before the method gives up and returns false.
        for (attempt in 1..2) {
            AppLogger.i("IxvonoApp", "自动连接 ESP32 (尝试 $attempt/2)...")
            try {
                esp32Ble.startScan(
                    onFound = { device -> esp32Ble.connect(device) },
                    onTimeout = { AppLogger.w("IxvonoApp", "ESP32 扫描超时") }
                )
                // first suspends until the state reads CONNECTED. On expiry, withTimeout throws
                // TimeoutCancellationException, which the catch below treats as a failed attempt.
                withTimeout(15000) {
                    esp32Ble.state.first { it == BleManager.State.CONNECTED }
                }
                AppLogger.i("IxvonoApp", "ESP32 已连接")
                return@withContext true
            } catch (e: Exception) {
                AppLogger.w("IxvonoApp", "ESP32 连接失败($attempt/2): ${e.message}")
                if (attempt < 2) delay(2000)
            }
        }
        false
    }

    /**
     * Same flow as ensureEspConnected, applied to glassBle.
     */
    private suspend fun ensureGlassConnected(): Boolean = withContext(Dispatchers.Main) {
        if (glassBle.state.value == BleManager.State.CONNECTED) return@withContext true
        for (attempt in 1..2) {
            AppLogger.i("IxvonoApp", "自动连接眼镜 (尝试 $attempt/2)...")
            try {
                glassBle.startScan(
                    onFound = { device -> glassBle.connect(device) },
                    onTimeout = { AppLogger.w("IxvonoApp", "眼镜扫描超时") }
                )
                withTimeout(15000) {
                    glassBle.state.first { it == BleManager.State.CONNECTED }
                }
                AppLogger.i("IxvonoApp", "眼镜已连接")
                return@withContext true
            } catch (e: Exception) {
                AppLogger.w("IxvonoApp", "眼镜连接失败($attempt/2): ${e.message}")
                if (attempt < 2) delay(2000)
            }
        }
        false
    }

    /**
     * 判断是否需要断开 BLE，决定依据是「是否有活跃同步」。
     *  - 自动连接进行中 → 不断
     *  - 有 Esp32/GlassSyncOrchestrator 活跃（非 IDLE/COMPLETE/ERROR）→ 不断
     */
    private fun autoDisconnectIfIdle() {
        // This keeps a background event from tearing down a connection that autoConnectDevices is
        // still setting up.
        if (autoConnecting.get()) {
            AppLogger.i("IxvonoApp", "自动连接进行中，保持 BLE")
            return
        }
        val espPhase = esp32SyncOrchestrator.state.value.phase
        // Any phase other than IDLE, COMPLETE or ERROR counts as busy. If either side is busy,
        // both links stay up.
        val espBusy = espPhase != Esp32SyncOrchestrator.Phase.IDLE &&
            espPhase != Esp32SyncOrchestrator.Phase.COMPLETE &&
            espPhase != Esp32SyncOrchestrator.Phase.ERROR
        val glassPhase = glassSyncOrchestrator.state.value.phase
        val glassBusy = glassPhase != GlassSyncOrchestrator.Phase.IDLE &&
            glassPhase != GlassSyncOrchestrator.Phase.COMPLETE &&
            glassPhase != GlassSyncOrchestrator.Phase.ERROR
        if (!espBusy && !glassBusy) {
            AppLogger.i("IxvonoApp", "无活跃同步，断开 BLE")
            // Each disconnect has its own try, so an exception from the first still lets the
            // second run.
            try { esp32Ble.disconnect() } catch (_: Exception) {}
            try { glassBle.disconnect() } catch (_: Exception) {}
        } else {
            AppLogger.i("IxvonoApp", "同步进行中 (ESP32=$espBusy 眼镜=$glassBusy)，保持 BLE")
        }
    }

    override fun onCreate() {
        super.onCreate()
        // Set first, so code that reads IxvonoApp.instance during the rest of onCreate finds it
        // assigned.
        instance = this
        // The logger is initialised before its first use on the next line.
        AppLogger.init(filesDir)
        AppLogger.i("IxvonoApp", "onCreate 完成，注册生命周期回调")

        // 注册 app 前后台生命周期（用于开锁自动连接/锁屏自动断开）
        appLifecycle.init()

        // BLE 连接后自动发送 TIME_SYNC 对时
        autoConnectScope.launch {
            // The block runs for every CONNECTED value the flow emits, so TIME_SYNC goes out on
            // each reported connection, not only the first.
            esp32Ble.state.collect { state ->
                if (state == BleManager.State.CONNECTED) {
                    // The time is sent in whole seconds since the Unix epoch, e.g. 12_345 ms
                    // becomes "12".
                    val now = System.currentTimeMillis() / 1000
                    AppLogger.i("IxvonoApp", "BLE 已连接，自动对时: $now")
                    esp32Ble.sendCommand(
                        Esp32Action.TIME_SYNC,
                        now.toString()
                    )
                }
            }
        }

        // BLE 连接成功后自动保存 MAC
        autoConnectScope.launch {
            esp32Ble.state.collect { state ->
                if (state == BleManager.State.CONNECTED) {
                    // If lastConnectedAddress is null, the stored MAC is left unchanged.
                    val addr = esp32Ble.lastConnectedAddress
                    if (addr != null) {
                        prefsManager.setEsp32Mac(addr)
                    }
                }
            }
        }
        // Same handling as the ESP32 collector above, applied to glassBle and saved with
        // setGlassMac.
        autoConnectScope.launch {
            glassBle.state.collect { state ->
                if (state == BleManager.State.CONNECTED) {
                    val addr = glassBle.lastConnectedAddress
                    if (addr != null) {
                        prefsManager.setGlassMac(addr)
                    }
                }
            }
        }
    }

    companion object {
        /**
         * Assigned in onCreate. Reading it earlier throws UninitializedPropertyAccessException,
         * and the private setter stops other code from replacing it.
         */
        lateinit var instance: IxvonoApp
            private set
    }
}
