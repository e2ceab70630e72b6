/*
 * Backs a screen that lists locally stored files by category tab and date, and drives data sync
 * with two BLE devices: a pendant (ESP32) and glasses. The init collectors copy BLE link state,
 * network state and both sync orchestrators' progress into one UiState flow. loadTab fetches files
 * on the IO dispatcher, hides files whose device is not activated, groups them by date and caches
 * the result per tab. Activation comes from the backend; any change clears the cache. triggerSync
 * runs a fixed order: activation check, hotspot disconnect, device connection, pendant sync, then
 * glasses sync, each waited on through the UiState syncing flags.
 */
package com.ixvono.device.ui.pages.datacenter

import android.app.Application
import android.content.Context
import android.net.wifi.WifiManager
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.ixvono.device.IxvonoApp
import com.ixvono.device.device.ble.BleManager
import com.ixvono.device.protocol.esp32.Esp32Action
import com.ixvono.device.protocol.esp32.Esp32Response
import com.ixvono.device.protocol.glass.Ac55Command
import com.ixvono.device.protocol.glass.Ac55Frame
import com.ixvono.device.repository.FileRepository
import com.ixvono.device.service.AppLogger
import com.ixvono.device.service.Esp32SyncOrchestrator
import com.ixvono.device.service.GlassSyncOrchestrator
import com.ixvono.device.service.SyncReminderReceiver
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.update

/**
 * All mutable fields below are read and written from coroutines launched in viewModelScope, and
 * the screen reads only the uiState flow.
 */
class DataCenterViewModel(app: Application) : AndroidViewModel(app) {
    /**
     * The Application must be IxvonoApp; any other type throws ClassCastException here.
     */
    private val appCtx = app as IxvonoApp
    /**
     * Used for listing by category, counting and deleting; every call here passes a
     * FileRepository.Category.
     */
    private val fileRepo = FileRepository(appCtx)

    /**
     * One immutable snapshot of the screen; every change goes through copy(). Category counts
     * start at 0 and are filled in by updateCounts. syncPhase is "" when idle, "错误" on failure, or
     * "准备", "吊坠" or "眼镜" while runSyncFlow is running.
     */
    data class UiState(
        val categories: List<CatInfo> = listOf(
            CatInfo("recordings", "🎙️", "录音", 0),
            CatInfo("photos", "📷", "图片", 0),
            CatInfo("videos", "🎬", "录像", 0),
            CatInfo("documents", "📄", "文档", 0),
        ),
        val activeTab: String = "recordings",
        val dateGroups: List<DateGroup> = emptyList(),
        val loading: Boolean = true,
        val esp32Connected: Boolean = false,
        val esp32Connecting: Boolean = false,
        val glassConnected: Boolean = false,
        val glassConnecting: Boolean = false,
        val pendantActivated: Boolean = false,
        val glassActivated: Boolean = false,
        val glassBattery: String = "—",
        val espSyncing: Boolean = false,
        val glassSyncing: Boolean = false,
        val syncPhase: String = "",
        val syncProgress: Float = 0f,
        val syncMsg: String = "",
        val unsyncedHint: String = "",
        val playingName: String? = null,
        /** 眼镜 CMD 0x42 查询到的总文件数 (-1=未查询/未连接) */
        val glassDeviceTotal: Int = -1,
    )

    /**
     * key must equal a FileRepository.Category name ignoring case, or updateCounts skips the entry
     * and its count stays 0.
     */
    data class CatInfo(val key: String, val icon: String, val label: String, var count: Int = 0)
    /**
     * date is "yyyy-MM-dd" or "未知日期"; open is a var only so groupByDate can close groups before
     * they are published.
     */
    data class DateGroup(val date: String, val dateDisplay: String, var open: Boolean, val files: List<FileItem>, val totalSize: Long)
    /**
     * ts is in milliseconds; duration is in whole seconds for recordings and 0 for other tabs.
     */
    data class FileItem(val name: String, val size: Long, val ts: Long, val sourceLabel: String, val transcribed: Boolean, val duration: Int)

    private val _uiState = MutableStateFlow(UiState())
    val uiState: StateFlow<UiState> = _uiState.asStateFlow()

    /**
     * Maps a tab key to its date groups. It is cleared when activation changes or a sync
     * completes, and deleteFile edits it in place.
     */
    private val cache = mutableMapOf<String, List<DateGroup>>()

    /** ESP32 SYNC_STATUS 上报的设备侧总文件数; -1 = 未查询(未连接或查询失败). */
    private var espDeviceTotal: Int = -1

    /** 自动同步防重入标志 — 防止重复触发 */
    private var autoSyncTriggered = false

    /** 激活状态查询不可用时置位, 表示需要补查. */
    @Volatile private var pendingActivationRefresh: Boolean = false

    /** runSyncFlow 执行期间为 true; fetchActivation 据此跳过查询. */
    @Volatile private var syncFlowActive: Boolean = false

    init {
        viewModelScope.launch {
            // Seeded with the current value, so only a real offline-to-online transition triggers
            // the retry, not the first emission.
            var wasOnline = appCtx.networkMonitor.isOnline().value
            // 网络从无到有 → 如果有待补查的激活状态 → 立即查
            appCtx.networkMonitor.isOnline().collect { value ->
                if (value && !wasOnline && pendingActivationRefresh) {
                    // Cleared before the retry; if the retry is also unavailable,
                    // refreshActivation sets the flag again.
                    pendingActivationRefresh = false
                    AppLogger.i("DataCenter", "网络恢复，补查激活状态")
                    refreshActivation()
                }
                wasOnline = value
            }
        }
        // ESP32连接 → 探测文件 + 激活查询。断开→重置设备文件总数
        viewModelScope.launch {
            appCtx.esp32Ble.state.collect { st ->
                _uiState.update { it.copy(
                    esp32Connected = st == BleManager.State.CONNECTED,
                    esp32Connecting = st == BleManager.State.CONNECTING || st == BleManager.State.SCANNING || st == BleManager.State.DISCOVERING,
                ) }
                // Every transition into CONNECTED re-queries the device file total and activation.
                if (st == BleManager.State.CONNECTED) { probeFileStats(); refreshActivation() }
                // Only DISCONNECTED clears the total, so the last count stays shown while scanning
                // or connecting again.
                if (st == BleManager.State.DISCONNECTED) espDeviceTotal = -1
            }
        }
        // 眼镜连接 → 探测 + 激活查询
        viewModelScope.launch {
            // Unlike the ESP32 collector, any state other than CONNECTED clears glassDeviceTotal
            // here.
            appCtx.glassBle.state.collect { st ->
                _uiState.update { it.copy(
                    glassConnected = st == BleManager.State.CONNECTED,
                    glassConnecting = st == BleManager.State.CONNECTING || st == BleManager.State.SCANNING || st == BleManager.State.DISCOVERING,
                ) }
                // Either link connecting refreshes activation, so it can run twice.
                if (st == BleManager.State.CONNECTED) { probeGlassFileStats(); refreshActivation() }
                // 眼镜断开时清除 glassDeviceTotal，避免 hint 显示过期数据
                else _uiState.update { s -> s.copy(glassDeviceTotal = -1) }
            }
        }

        // 全部连接后按需触发每日自动同步（仅一次）
        viewModelScope.launch {
            // Emits true only while both links are CONNECTED; the flag is rechecked whenever
            // either state changes.
            combine(appCtx.esp32Ble.state, appCtx.glassBle.state) { esp32State, glassState ->
                esp32State == BleManager.State.CONNECTED && glassState == BleManager.State.CONNECTED
            }.collect { allConnected ->
                if (!allConnected || autoSyncTriggered) return@collect
                // autoSyncTriggered is set only when a sync is due, and nothing here resets it.
                // When a sync is not due, a later reconnection of both devices checks again, but
                // at most one auto sync runs per ViewModel instance.
                if (shouldAutoSync()) {
                    autoSyncTriggered = true
                    // If a device drops during this wait, the sync still starts, and runSyncFlow
                    // then tries to reconnect it.
                    delay(3000)
                    AppLogger.i("DataCenter", "每日自动同步触发")
                    triggerSync()
                }
            }
        }

        // ESP32 同步进度 → UI state
        viewModelScope.launch {
            appCtx.esp32SyncOrchestrator.state.collect { s ->
                // Only IDLE, COMPLETE and ERROR count as not syncing; progress and message are copied
                // in every phase. ERROR shows the orchestrator's error text as the "错误" phase.
                val err = s.phase == Esp32SyncOrchestrator.Phase.ERROR
                _uiState.update { cur ->
                    cur.copy(
                        espSyncing = s.phase != Esp32SyncOrchestrator.Phase.IDLE && s.phase != Esp32SyncOrchestrator.Phase.COMPLETE && s.phase != Esp32SyncOrchestrator.Phase.ERROR,
                        syncProgress = s.progress, syncMsg = if (err) s.error ?: s.message else s.message,
                        syncPhase = if (err) "错误" else cur.syncPhase,
                    )
                }
                // Reloading on TRANSCRIBING as well lets the new recordings appear before
                // transcription finishes.
                if (s.phase == Esp32SyncOrchestrator.Phase.COMPLETE || s.phase == Esp32SyncOrchestrator.Phase.TRANSCRIBING) {
                    cache.clear(); loadTab(); updateCounts(); updateUnsyncedHint()
                }
            }
        }

        // 眼镜同步进度 → UI state
        viewModelScope.launch {
            appCtx.glassSyncOrchestrator.state.collect { s ->
                val isSyncing = s.phase != GlassSyncOrchestrator.Phase.IDLE && s.phase != GlassSyncOrchestrator.Phase.COMPLETE && s.phase != GlassSyncOrchestrator.Phase.ERROR
                // Outside syncing phases, the shared syncProgress and syncMsg keep their values, so
                // ESP32 sync text is not overwritten; ERROR shows its error text as the "错误" phase.
                // A negative deviceFileCount keeps the last total.
                val err = s.phase == GlassSyncOrchestrator.Phase.ERROR
                _uiState.update { cur ->
                    cur.copy(
                        glassSyncing = isSyncing,
                        syncProgress = if (isSyncing) s.progress else cur.syncProgress,
                        syncMsg = if (isSyncing) s.message else if (err) s.error ?: s.message else cur.syncMsg,
                        syncPhase = if (err) "错误" else cur.syncPhase,
                        glassDeviceTotal = if (s.deviceFileCount >= 0) s.deviceFileCount else cur.glassDeviceTotal,
                    )
                }
                // Only COMPLETE reloads for the glasses; the cache is dropped so the current tab
                // is fetched again.
                if (s.phase == GlassSyncOrchestrator.Phase.COMPLETE) {
                    cache.clear(); loadTab(); updateCounts(); updateUnsyncedHint()
                }
            }
        }

        loadTab()
        // updateUnsyncedHint is a suspend function, so it needs its own coroutine.
        viewModelScope.launch { loadTab(); updateUnsyncedHint() }
        // 启动即拉一次后端激活状态
        refreshActivation()
    }

    /**
     * Selecting the tab that is already active does nothing, so it causes no reload or probe.
     */
    fun switchTab(key: String) {
        if (_uiState.value.activeTab == key) return
        // Compare-and-set loop: it retries if another coroutine replaced the state between the
        // read and the write.
        while (true) {
            val s = _uiState.value
            if (_uiState.compareAndSet(s, s.copy(activeTab = key))) break
        }
        // Runs after activeTab is written, so loadTab picks up the new key.
        loadTab()
        // 若眼镜已连接，探测眼镜文件数并更新 hint
        if (_uiState.value.glassConnected) probeGlassFileStats()
    }

    /**
     * Shows the cached list at once if there is one. Otherwise it sets loading, fetches on IO,
     * stores the groups under the captured tab, and then refreshes counts and the hint. On an
     * exception the old dateGroups stay and only loading is cleared.
     */
    fun loadTab() {
        // 捕获当前 tab, 异步结果按该 tab 写入缓存
        val tab = _uiState.value.activeTab
        viewModelScope.launch {
            // 缓存命中直接展示
            cache[tab]?.let { cached ->
                _uiState.update { it.copy(dateGroups = cached, loading = false) }
                return@launch
            }
            _uiState.update { it.copy(loading = true) }
            try {
                val items = fetchFiles(tab)
                // Stored before dateGroups is published, so a quick switch back to this tab hits
                // the cache.
                cache[tab] = items
                updateCounts(); updateUnsyncedHint()
                // Each fresh fetch also re-probes the glasses' total while they are connected.
                if (_uiState.value.glassConnected) probeGlassFileStats()
                _uiState.update { it.copy(dateGroups = items, loading = false) }
            } catch (e: Exception) {
                _uiState.update { it.copy(loading = false) }
            }
        }
    }

    // ── Activation ──

    /** 设备 id: 当前 BLE 连接地址, 否则 prefs 中保存的 MAC. */
    private suspend fun pendantDeviceId(): String = (appCtx.esp32Ble).lastConnectedAddress
        ?: appCtx.prefsManager.getEsp32Mac().ifEmpty { "" }
    /**
     * Same fallback as the pendant; an empty id makes fetchActivation count the glasses as not
     * activated without calling the backend.
     */
    private suspend fun glassDeviceId(): String = (appCtx.glassBle).lastConnectedAddress
        ?: appCtx.prefsManager.getGlassMac().ifEmpty { "" }

    /**
     * 激活查询结果。Unavailable 表示本次无法查询 (同步中/离线/异常), 调用方应保持之前的状态.
     */
    private sealed interface ActivationResult {
        /**
         * Both flags come from a complete query; a device with no known id counts as false.
         */
        data class Resolved(val pendant: Boolean, val glass: Boolean) : ActivationResult
        /**
         * A single object, so callers match it without `is`.
         */
        object Unavailable : ActivationResult
    }

    /**
     * 单次后端查询 —— 不修改 uiState.
     * 同步中或离线时直接返回 Unavailable; 任一设备查询失败也返回 Unavailable.
     */
    private suspend fun fetchActivation(): ActivationResult {
        // runSyncFlow calls this before it sets syncFlowActive, so only an orchestrator sync
        // already in progress can block its own query.
        if (syncFlowActive || _uiState.value.espSyncing || _uiState.value.glassSyncing) {
            AppLogger.w("DataCenter", "fetchActivation skipped: sync in progress")
            return ActivationResult.Unavailable
        }
        if (appCtx.networkMonitor.isOnline().value == false) {
            AppLogger.w("DataCenter", "fetchActivation skipped: offline")
            return ActivationResult.Unavailable
        }
        // The *Got flags record whether each answer is known; pendant and glass hold the answers
        // themselves.
        var pendantGot = false
        var glassGot = false
        var pendant = false
        var glass = false
        // 没有设备 id 时视为未激活
        val pid = pendantDeviceId()
        if (pid.isEmpty()) {
            pendantGot = true
        } else {
            // A pendant failure is only logged and the glasses are still queried, but pendantGot
            // stays false, so the result is Unavailable anyway.
            try {
                val r = appCtx.backendApi.checkActivation(pid)
                // A null data field or a non-true activated value both count as not activated.
                pendant = r.data?.activated == true
                pendantGot = true
            } catch (e: Exception) {
                AppLogger.w("DataCenter", "pendant checkActivation failed: ${e.message?.take(60)}")
            }
        }
        val gid = glassDeviceId()
        if (gid.isEmpty()) {
            glassGot = true
        } else {
            try {
                val r = appCtx.backendApi.checkActivation(gid)
                glass = r.data?.activated == true
                glassGot = true
            } catch (e: Exception) {
                AppLogger.w("DataCenter", "glass checkActivation failed: ${e.message?.take(60)}")
                // A glasses failure returns at once, without looking at the pendant result.
                return ActivationResult.Unavailable
            }
        }
        // Example: pendant query succeeds and the glasses have no id, giving Resolved(pendant
        // answer, false). If the pendant query throws, the result is Unavailable.
        return if (pendantGot && glassGot) ActivationResult.Resolved(pendant, glass) else ActivationResult.Unavailable
    }

    /**
     * 刷新激活状态; 查询不可用时保留原状态并置 pendingActivationRefresh.
     */
    fun refreshActivation() {
        // Each call starts an independent query. Two link events close together can run two
        // queries, and the later answer wins.
        viewModelScope.launch {
            when (val r = fetchActivation()) {
                is ActivationResult.Resolved -> applyActivation(r.pendant, r.glass)
                ActivationResult.Unavailable -> {
                    AppLogger.i("DataCenter", "activation query unavailable — keeping last state, will retry when back online")
                    // Set on every unavailable result. The network collector in init retries only
                    // when the network goes from offline to online.
                    pendingActivationRefresh = true
                }
            }
        }
    }

    /**
     * 写入激活状态; 有变化时清缓存并重载列表.
     */
    private fun applyActivation(pendant: Boolean, glass: Boolean) {
        // Compared against the state before the write, so a repeated identical answer does not
        // clear the cache.
        val current = _uiState.value
        val changed = current.pendantActivated != pendant ||
            current.glassActivated != glass
        _uiState.update { it.copy(pendantActivated = pendant, glassActivated = glass) }
        if (changed) {
            // fetchFiles filters by activation, so cached lists built under the old flags would
            // show or hide the wrong files.
            cache.clear()
            loadTab()
        }
    }

    // ── fetchFiles runs on IO ──
    private suspend fun fetchFiles(tab: String): List<DateGroup> = withContext(Dispatchers.IO) {
        val list = mutableListOf<FileItem>()
        // The tab key is matched to a Category name ignoring case, e.g. "recordings" to
        // RECORDINGS. An unknown key falls back to RECORDINGS.
        val cat = FileRepository.Category.entries.firstOrNull { it.name.equals(tab, true) } ?: FileRepository.Category.RECORDINGS
        // The activation flags are read once, so the whole list uses one consistent snapshot.
        val pActive = _uiState.value.pendantActivated
        val gActive = _uiState.value.glassActivated
        fileRepo.listFiles(cat).forEach { f ->
            val sl = if (f.source == "glass") "眼镜" else "吊坠"
            // 未激活设备的文件不在列表中展示
            if (sl == "眼镜" && !gActive) return@forEach
            // Any source other than "glass" is labeled and filtered as pendant.
            if (sl == "吊坠" && !pActive) return@forEach
            // 录音时长: (size - 44 字节 WAV 头) / 32000 字节每秒, 最少 1 秒
            val duration = if (cat == FileRepository.Category.RECORDINGS) {
                // Example: a 320,044-byte file gives (320044 − 44) / 32000 = 10 s. Any file up to
                // 32,043 bytes computes 0 or less and is shown as 1 s.
                maxOf(1, ((f.size - 44) / 32000).toInt())
            } else 0
            // A row counts as transcribed only if the database holds non-empty text for this exact
            // name; a database error counts as not transcribed.
            val xfr = try {
                (appCtx.database.transcriptDao().getByFileName(f.name)?.text ?: "").isNotEmpty()
            } catch (_: Exception) { false }
            list.add(FileItem(f.name, f.size, f.lastModified, sl, xfr, duration))
        }
        // 为已转写的录音显示数据库记录（设备可能已删除音频文件）
        try {
            // Transcript-only rows are added only to the recordings tab and only while the pendant
            // is activated, and they are always labeled 吊坠.
            if (cat == FileRepository.Category.RECORDINGS && pActive) {
                val recent = appCtx.database.transcriptDao().getRecent(200)
                recent.forEach { t ->
                    val nm = t.fileName
                    // Dedup accepts an exact name or a listed name that ends in "/" plus the
                    // transcript name, so "dir/a.wav" covers transcript "a.wav".
                    if (list.none { it.name == nm || it.name.endsWith("/$nm") }) {
                        val xfr = t.text?.isNotEmpty() == true
                        // Size 0 marks a row with no local audio. recordedAt is multiplied by
                        // 1000, turning seconds into milliseconds for ts.
                        list.add(FileItem(nm, 0L, t.recordedAt * 1000L, "吊坠", xfr, t.durationSec ?: 0))
                    }
                }
            }
        } catch (_: Exception) {}
        groupByDate(list)
    }

    /** Pure in-memory computation, safe without IO dispatcher */
    private fun groupByDate(files: List<FileItem>): List<DateGroup> {
        // Insertion order does not matter in the end, because the groups are sorted afterward.
        val map = LinkedHashMap<String, MutableList<FileItem>>()
        for (f in files) {
            // The date comes from the file name first, then from ts in the default time zone, and
            // otherwise is "未知日期".
            val ds = extractDate(f.name).takeIf { it != "未知日期" }
                ?: if (f.ts > 0) SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(Date(f.ts)) else "未知日期"
            map.getOrPut(ds) { mutableListOf() }.add(f)
        }
        val groups = map.map { (date, files) ->
            DateGroup(date, fmtDate(date), true, files, files.sumOf { it.size })
        }.sortedByDescending { it.date }
        // Only the first group in the sorted order starts expanded.
        groups.drop(1).forEach { it.open = false }
        return groups
    }

    /** 从文件名中提取 yyyyMMdd 日期, 格式化为 yyyy-MM-dd */
    private fun extractDate(name: String): String {
        // Takes the first run of eight consecutive digits anywhere in the name and splits it
        // 4-2-2. The digits are not range-checked, so any eight digits form a "date".
        val m = Regex("(\\d{4})(\\d{2})(\\d{2})").find(name) ?: return "未知日期"
        return "${m.groupValues[1]}-${m.groupValues[2]}-${m.groupValues[3]}"
    }

    private fun fmtDate(ds: String): String {
        if (ds == "未知日期") return ds
        val sdf = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())
        val today = sdf.format(Date())
        // "Yesterday" is now minus 86,400,000 ms (24 hours), formatted in the same zone as today.
        val yesterday = sdf.format(Date(System.currentTimeMillis() - 86400000))
        // Strings without exactly three dash-separated parts are shown unchanged.
        val p = ds.split("-"); if (p.size != 3) return ds
        val prefix = when { ds == today -> "今天 · "; ds == yesterday -> "昨天 · "; else -> "" }
        // A "yyyy-MM-dd" string becomes "yyyy年MM月dd日", prefixed with "今天 · " or "昨天 · " when it
        // matches today or yesterday.
        return "$prefix${p[0]}年${p[1]}月${p[2]}日"
    }

    /**
     * Counts come straight from listFiles, so they include files from devices that are not
     * activated, which fetchFiles hides.
     */
    private fun updateCounts() {
        viewModelScope.launch {
            val cats = _uiState.value.categories.toMutableList()
            for (i in cats.indices) {
                // The key is uppercased to match a Category name; a key with no match keeps its
                // count.
                val cat = FileRepository.Category.entries.firstOrNull { it.name == cats[i].key.uppercase() } ?: continue
                // A failing listing keeps the previous count for that category.
                try { cats[i] = cats[i].copy(count = fileRepo.listFiles(cat).size) } catch(_:Exception) {}
            }
            while (true) {
                val s = _uiState.value
                if (_uiState.compareAndSet(s, s.copy(categories = cats))) break
            }
        }
    }

    /**
     * Only the visible dateGroups change; the cached copy keeps its flags, so reloading from the
     * cache restores them.
     */
    fun toggleFolder(date: String) {
        while (true) {
            val old = _uiState.value
            val nx = old.dateGroups.map { g -> if (g.date == date) g.copy(open = !g.open) else g }
            if (_uiState.compareAndSet(old, old.copy(dateGroups = nx))) break
        }
    }

    fun triggerSync() {
        // 同步期间 syncFlowActive 保持为 true, 结束(含异常)后复位
        viewModelScope.launch {
            // Set by runSyncFlow once its own activation query is done (which it would skip
            // otherwise), and reset in finally, so cancellation or an exception also clears it.
            try {
                // Cancelling viewModelScope also runs the finally block below.
                runSyncFlow()
            } finally {
                syncFlowActive = false
            }
        }
    }

    /**
     * A sync needs at least one activated device and a successful connection to it. A failed check
     * returns early and does not record a sync time.
     */
    private suspend fun runSyncFlow() {

        // 先刷新激活状态; 查询不可用时沿用上次状态. 双端都未激活 → 不同步.
        var pendant = _uiState.value.pendantActivated
        var glass = _uiState.value.glassActivated
        // A Resolved answer is applied before syncing, so the lists and cache reflect it.
        when (val r = fetchActivation()) {
            is ActivationResult.Resolved -> {
                pendant = r.pendant; glass = r.glass
                applyActivation(pendant, glass)
            }
            ActivationResult.Unavailable -> {
                // With no fresh answer, the last known flags are used; if both are false there is
                // nothing to sync.
                if (!pendant && !glass) {
                    _uiState.update {
                        it.copy(espSyncing = false, glassSyncing = false,
                            syncPhase = "错误", syncProgress = 0f,
                            syncMsg = "网络不可用，无法确认设备激活状态")
                    }
                    return
                }
                AppLogger.i("DataCenter", "triggerSync: activation query unavailable, using last state (pendant=$pendant glass=$glass)")
            }
        }
        // Reached when the fresh or last-known answer has neither device activated.
        if (!pendant && !glass) {
            _uiState.update {
                it.copy(espSyncing = false, glassSyncing = false,
                    syncPhase = "错误", syncProgress = 0f,
                    syncMsg = "设备未激活，无法同步数据")
            }
            return
        }
        // From here until triggerSync's finally block, fetchActivation returns Unavailable.
        syncFlowActive = true

        _uiState.update { it.copy(syncPhase = "准备", syncProgress = 0f, syncMsg = "断开旧连接...") }

        // 若仍连着设备热点, 先断开并等待 2 秒
        if (appCtx.wifiConnector.isApConnected(GlassSyncOrchestrator.GLASS_SSID)) {
            // Any failure to disconnect is ignored; the 2-second wait still runs.
            try {
                val wm = appCtx.getSystemService(Context.WIFI_SERVICE) as WifiManager
                @Suppress("DEPRECATION") wm.disconnect()
            } catch (_: Exception) {}
            delay(2000)
        }

        // 眼镜已连接时先发送 WIFI_OTA 0
        if (appCtx.glassBle.state.value == BleManager.State.CONNECTED) {
            // A send failure is ignored and does not stop the sync.
            try { appCtx.glassBle.sendCmd(Ac55Command.WIFI_OTA, 0) } catch (_: Exception) {}
        }

        // The connection attempts run one after another, each allowed up to 15 s, and only for
        // activated devices.
        val espOk = if (pendant) ensureEsp32Connected() else false
        val glassOk = if (glass) ensureGlassConnected() else false
        if (!espOk && !glassOk) {
            // The sync time is not recorded on this path, so the next auto-sync check still sees
            // the sync as due.
            _uiState.update { it.copy(espSyncing = false, syncPhase = "错误", syncMsg = "设备连接失败") }
            return
        }

        // 先同步吊坠, 再同步眼镜; 只同步已激活且已连接的设备
        if (espOk) {
            // espSyncing is set to true before startSync, so the wait below lasts until the ESP32
            // collector reports a non-syncing phase.
            _uiState.update { it.copy(espSyncing = true, glassSyncing = false, syncPhase = "吊坠", syncProgress = 0f, syncMsg = "启动同步...") }
            appCtx.esp32SyncOrchestrator.startSync()
            // Esp32 同步超时守卫 —— 防止无限卡 spinner
            try {
                // 600,000 ms is 10 minutes. A timeout is swallowed and the glasses sync still
                // follows.
                withTimeout(600_000L) {
                    _uiState.first { !it.espSyncing }
                }
            } catch (_: Exception) {}
            // Pause between the pendant and glasses syncs.
            delay(2000)
        }
        if (glassOk) {
            _uiState.update { it.copy(glassSyncing = true, syncPhase = "眼镜", syncProgress = 0f, syncMsg = "启动同步...") }
            appCtx.glassSyncOrchestrator.startSync()
            // Glass 同步超时守卫 — 与 Esp32 对称
            try {
                // Same 10-minute limit. After it, the sync is recorded as completed whatever the
                // outcome.
                withTimeout(600_000L) {
                    _uiState.first { !it.glassSyncing }
                }
            } catch (_: Exception) {}
        }

        // 保存本次同步时间, 供自动同步判断 24 小时间隔
        markSyncCompleted()

        // 复位同步状态, 隐藏进度条
        _uiState.update { it.copy(espSyncing = false, glassSyncing = false, syncPhase = "", syncProgress = 0f, syncMsg = "") }
        // Recomputed with the totals reported during the sync.
        updateUnsyncedHint()
        // 等待 5 秒后重新查询激活状态
        delay(5_000)
        // The fresh activation query is started only after the 5-second wait.
        refreshActivation()
    }

    /**
     * Scans, connects to each device the scan callback reports, and waits up to 15 s for
     * CONNECTED. A timeout or any thrown exception gives false.
     */
    private suspend fun ensureEsp32Connected(): Boolean {
        if (appCtx.esp32Ble.state.value == BleManager.State.CONNECTED) return true
        AppLogger.i("DataCenter", "自动连接 ESP32...")
        try {
            appCtx.esp32Ble.startScan({ dev ->
                appCtx.esp32Ble.connect(dev)
            }, {})
            withTimeout(15_000L) { appCtx.esp32Ble.state.first { it == BleManager.State.CONNECTED } }
        } catch (e: Exception) {
            AppLogger.w("DataCenter", "ESP32 连接失败: ${e.message}")
            return false
        }
        AppLogger.i("DataCenter", "ESP32 已连接")
        return true
    }

    /**
     * Same procedure as ensureEsp32Connected, applied to the glasses link.
     */
    private suspend fun ensureGlassConnected(): Boolean {
        if (appCtx.glassBle.state.value == BleManager.State.CONNECTED) return true
        AppLogger.i("DataCenter", "自动连接眼镜...")
        try {
            appCtx.glassBle.startScan({ dev ->
                appCtx.glassBle.connect(dev)
            }, {})
            withTimeout(15_000L) { appCtx.glassBle.state.first { it == BleManager.State.CONNECTED } }
        } catch (e: Exception) {
            AppLogger.w("DataCenter", "眼镜连接失败: ${e.message}")
            return false
        }
        AppLogger.i("DataCenter", "眼镜已连接")
        return true
    }

    /**
     * Only the orchestrators are told to stop. runSyncFlow's waits end once the collectors see a
     * non-syncing phase, or at the 10-minute limit.
     */
    fun cancelSync() {
        appCtx.esp32SyncOrchestrator.cancel()
        appCtx.glassSyncOrchestrator.cancel()
    }

    // ── 自动同步 (距上次同步满 24 小时) ──

    /**
     * 距上次同步已满 24 小时才返回 true; 从未同步过则返回 false.
     */
    private suspend fun shouldAutoSync(): Boolean {
        // A missing or non-numeric value reads as 0, which counts as never synced.
        val lastTime = appCtx.prefsManager.getString("last_sync_time", "0").toLongOrNull() ?: 0L
        val now = System.currentTimeMillis()

        // 从未同步过: 不自动触发
        if (lastTime == 0L) return false

        val elapsed = now - lastTime
        // Whole hours, rounded down: 23 h 59 min gives 23 and no sync, 24 h gives true. A clock
        // set backward gives a negative value and no sync.
        val elapsedHours = elapsed / 3_600_000L
        if (elapsedHours < 24L) {
            return false
        }

        return true
    }

    private suspend fun markSyncCompleted() {
        val now = System.currentTimeMillis()
        // 双写: PrefsManager + SharedPreferences
        appCtx.prefsManager.putString("last_sync_time", now.toString())
        // The time is written to both stores: a string in PrefsManager and a long in the
        // "ixvono_sync" preferences.
        appCtx.getSharedPreferences("ixvono_sync", Context.MODE_PRIVATE)
            .edit().putLong("last_sync_time", now).apply()
        // Called after the time is written to both stores.
        SyncReminderReceiver.schedule24h(appCtx)
    }

    /**
     * 向 ESP32 发送 SYNC_STATUS, 记录设备侧总文件数并更新 hint.
     */
    private fun probeFileStats() {
        // Sends the request, then waits up to 5 s for the first SyncStatus response. No answer or
        // an exception leaves espDeviceTotal unchanged.
        viewModelScope.launch {
            try {
                appCtx.esp32Ble.sendCommand(Esp32Action.SYNC_STATUS)
                val resp = withTimeoutOrNull(5000L) {
                    appCtx.esp32Ble.responses.first { it is Esp32Response.SyncStatus }
                }
                if (resp is Esp32Response.SyncStatus) { espDeviceTotal = resp.total; updateUnsyncedHint() }
            } catch (_: Exception) {}
        }
    }

    /** 查询眼镜总文件数 (回复 CMD 0x42) 并写入 hint */
    private fun probeGlassFileStats() {
        viewModelScope.launch {
            try {
                val glassBle = appCtx.glassBle
                // The request is built from BLE_PHOTO_END's command code with argument 0x51; the
                // answer is read from a separate 0x42 frame.
                glassBle.sendFrame(Ac55Frame.buildCmd(Ac55Command.BLE_PHOTO_END.cmd, 0x51))
                val resp = withTimeoutOrNull(8000L) {
                    // Waits for the first AC55 frame with command 0x42 and at least two payload bytes.
                    glassBle.frames.first { (it.cmd and 0xFF) == 0x42 && it.payload.size >= 2 }
                }
                if (resp != null) {
                    // Reads a big-endian 16-bit count from the first two payload bytes. For
                    // example, 0x01 0x2C gives 256 + 44 = 300.
                    val total = ((resp.payload[0].toInt() and 0xFF) shl 8) or (resp.payload[1].toInt() and 0xFF)
                    AppLogger.i("DataCenter", "眼镜文件数: $total")
                    while (true) {
                        val s = _uiState.value
                        if (_uiState.compareAndSet(s, s.copy(glassDeviceTotal = total))) break
                    }
                    // Called only after glassDeviceTotal is stored, so the hint uses the new
                    // count.
                    updateUnsyncedHint()
                } else {
                    AppLogger.w("DataCenter", "眼镜 CMD 0x42 无响应(超时)")
                }
            } catch (e: Exception) {
                AppLogger.w("DataCenter", "眼镜文件数查询失败: ${e.message}")
            }
        }
    }

    /**
     * Counts local files by source across every category and pairs them with the device totals.
     * Example: pendant activated, espDeviceTotal 12, 10 local ESP32 files; glasses activated,
     * total −1, 3 local files: "吊坠 12 / 10  |  眼镜 - / 3".
     */
    private suspend fun updateUnsyncedHint() {
        val pActivated = _uiState.value.pendantActivated
        val gActivated = _uiState.value.glassActivated
        val allFiles = mutableListOf<Pair<String, Int>>()
        for (cat in FileRepository.Category.entries) {
            fileRepo.listFiles(cat).forEach { allFiles.add(Pair(it.source, 1)) }
        }
        // Both spellings of each source are counted as the same device.
        val devESP = allFiles.count { it.first == "esp32" || it.first == "ESP32" }
        val devGlass = allFiles.count { it.first == "glass" || it.first == "眼镜" }
        val glassTotal = _uiState.value.glassDeviceTotal
        val eS = if (!pActivated) "吊坠未激活，无法同步数据" else if (espDeviceTotal < 0) "吊坠 - / $devESP" else "吊坠 $espDeviceTotal / $devESP"
        val eG = if (!gActivated) "眼镜未激活，无法同步数据" else if (glassTotal < 0) "眼镜 - / $devGlass" else "眼镜 $glassTotal / $devGlass"
        // With neither device activated, one combined message replaces both halves.
        val hint = if (!pActivated && !gActivated) "设备未激活，无法同步数据" else "$eS  |  $eG"
        while (true) {
            val s = _uiState.value
            if (_uiState.compareAndSet(s, s.copy(unsyncedHint = hint))) break
        }
    }

    /**
     * Passing null clears the currently playing file.
     */
    fun setPlaying(name: String?) = _uiState.update { it.copy(playingName = name) }

    fun deleteFile(item: FileItem) {
        viewModelScope.launch {
            // 删除本地文件及其转写记录: the row's file is the one fetchFiles listed under this name for
            // the active tab; a row without one is a transcript whose audio is already gone.
            val tab = _uiState.value.activeTab
            val cat = FileRepository.Category.entries.firstOrNull { it.name.equals(tab, true) } ?: FileRepository.Category.RECORDINGS
            // A failed listing also yields null, and the row is then treated as having no local
            // file.
            val local = try { fileRepo.listFiles(cat).firstOrNull { it.name == item.name } } catch (_: Exception) { null }
            // If the file delete returns false or throws, nothing else changes, and the transcript
            // and list stay.
            val ok = try { local == null || fileRepo.deleteFile(local.path) } catch (_: Exception) { false }
            if (ok) {
                // The transcript is removed by the row's name even when there was no local file.
                try { appCtx.database.transcriptDao().deleteByFileName(item.name) } catch (_: Exception) {}
                // 直接从当前 tab 的缓存中移除该文件
                cache[tab]?.let { groups ->
                    cache[tab] = groups.map { grp ->
                        grp.copy(files = grp.files.filter { it.name != item.name },
                            totalSize = grp.totalSize - grp.files.filter { it.name == item.name }.sumOf { it.size })
                    }.filter { it.files.isNotEmpty() }
                }
                // Hits the cache edited just above, so the row disappears without a refetch, and
                // groups that become empty are dropped.
                loadTab()
                // 当前分类计数减一
                val cats = _uiState.value.categories.toMutableList()
                val ci = cats.indexOfFirst { it.key == _uiState.value.activeTab }
                // The count drops only when a local file was deleted, and never below 0.
                if (ci >= 0 && local != null) cats[ci] = cats[ci].copy(count = maxOf(0, cats[ci].count - 1))
                _uiState.update { it.copy(categories = cats) }
                updateUnsyncedHint()
            }
        }
    }
}
