/*
 * Turns the connection states of two application-wide BLE managers into a single UiState flow, and
 * forwards button actions to those managers, the sync orchestrators and the AI foreground service.
 * In init, one coroutine per manager collects that manager's state and changes only its own
 * device's fields. The toggle methods read the latest snapshot to choose between connecting and
 * disconnecting. A device name is kept after the device disconnects, so it stays shown until a
 * later connection replaces it.
 */
package com.ixvono.device.ui.pages.devicemanager

import android.app.Application
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.ixvono.device.IxvonoApp
import com.ixvono.device.device.ble.BleManager
import com.ixvono.device.protocol.esp32.Esp32Action
import com.ixvono.device.service.AppLogger
import com.ixvono.device.service.GlassAiForegroundService
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * 设备管理 ViewModel
 *
 * 暴露 ESP32 / 眼镜 BLE 操作入口：
 *   - [toggleEsp32] / [toggleGlass]：连接 / 断开
 *   - [startSync]：触发 ESP32 热点同步
 *   - [glassWifiSync]：触发眼镜 WiFi 同步
 *   - [toggleGlassAiService]：启停眼镜后台 AI 前台服务
 *
 * 持有 application 级 manager，因此继承 AndroidViewModel。
 */
class DeviceManagerViewModel(app: Application) : AndroidViewModel(app) {

    companion object {
        const val TAG = "DevMgrVM"
    }

    /**
     * Throws ClassCastException if the application class is not IxvonoApp.
     */
    private val appCtx = app as IxvonoApp
    /**
     * Custom getters re-read the manager from appCtx on each access instead of keeping a reference
     * in this ViewModel.
     */
    private val esp32Ble get() = appCtx.esp32Ble
    private val glassBle get() = appCtx.glassBle
    private val syncOrch get() = appCtx.esp32SyncOrchestrator

    data class UiState(
        val esp32Connected: Boolean = false,
        val esp32Connecting: Boolean = false,
        val esp32Name: String? = null,
        val esp32Ip: String? = null,
        val esp32ApActive: Boolean = false,
        val esp32ApSsid: String? = null,
        val glassConnected: Boolean = false,
        val glassConnecting: Boolean = false,
        val glassName: String? = null,
        val glassBattery: Int? = null,
        val glassWifiSsid: String? = null,
        val glassFileCount: Int? = null,
        // 眼镜后台 AI 前台服务是否已开启
        val glassAiServiceEnabled: Boolean = false,
    )

    /**
     * Device fields start as false or null and change only after the collectors in init emit.
     */
    private val _uiState = MutableStateFlow(UiState(glassAiServiceEnabled = GlassAiForegroundService.running))
    val uiState: StateFlow<UiState> = _uiState.asStateFlow()

    init {
        viewModelScope.launch {
            // CONNECTING, SCANNING and DISCOVERING all count as connecting. Any other state clears
            // both flags. The name is replaced only on CONNECTED, so after a disconnect it keeps
            // the last value.
            esp32Ble.state.collect { s ->
                _uiState.update {
                    it.copy(
                        esp32Connected = (s == BleManager.State.CONNECTED),
                        esp32Connecting = (s == BleManager.State.CONNECTING ||
                                s == BleManager.State.SCANNING || s == BleManager.State.DISCOVERING),
                        esp32Name = if (s == BleManager.State.CONNECTED) esp32Ble.lastConnectedName
                        else it.esp32Name,
                    )
                }
            }
        }
        viewModelScope.launch {
            glassBle.state.collect { s ->
                _uiState.update {
                    it.copy(
                        glassConnected = (s == BleManager.State.CONNECTED),
                        glassConnecting = (s == BleManager.State.CONNECTING ||
                                s == BleManager.State.SCANNING || s == BleManager.State.DISCOVERING),
                        glassName = if (s == BleManager.State.CONNECTED) glassBle.lastConnectedName
                        else it.glassName,
                    )
                }
            }
        }
    }

    /** 切换 ESP32 连接：未连接 → 扫描并自动连；已连接 → 断开 */
    fun toggleEsp32() {
        // Only CONNECTED counts as connected. While scanning or connecting, the else branch runs
        // and starts a new scan.
        val st = _uiState.value
        if (st.esp32Connected) {
            Log.i(TAG, "断开 ESP32")
            AppLogger.i(TAG, "断开 ESP32 BLE")
            esp32Ble.disconnect()
        } else {
            Log.i(TAG, "扫描 ESP32...")
            AppLogger.i(TAG, "开始扫描 ESP32 BLE 设备")
            // Each device reported through onFound goes straight to connect. Progress then reaches
            // the UI only through the state collector in init, not through these callbacks.
            esp32Ble.startScan(
                onFound = { dev ->
                    Log.i(TAG, "发现 ESP32: ${dev.name} ${dev.address}")
                    AppLogger.i(TAG, "发现 ESP32: ${dev.name} (${dev.address}), 正在连接...")
                    esp32Ble.connect(dev)
                },
                onTimeout = {
                    Log.w(TAG, "ESP32 扫描超时")
                    AppLogger.w(TAG, "ESP32 扫描超时 (10s)")
                },
                onError = {
                    Log.e(TAG, "ESP32 扫描错误: $it")
                    AppLogger.e(TAG, "ESP32 扫描错误: $it")
                },
            )
        }
    }

    /** 切换眼镜连接 */
    fun toggleGlass() {
        val st = _uiState.value
        if (st.glassConnected) {
            Log.i(TAG, "断开眼镜")
            glassBle.disconnect()
        } else {
            Log.i(TAG, "扫描眼镜...")
            // Follows the same scan-then-connect flow as toggleEsp32, but writes only to Log and
            // not to AppLogger.
            glassBle.startScan(
                onFound = { dev ->
                    Log.i(TAG, "发现眼镜: ${dev.name} ${dev.address}")
                    glassBle.connect(dev)
                },
                onTimeout = { Log.w(TAG, "眼镜扫描超时") },
                onError = { Log.e(TAG, "眼镜扫描错误: $it") },
            )
        }
    }

    /** 触发 ESP32 热点同步 */
    fun startSync() {
        Log.i(TAG, "触发 ESP32 热点同步")
        // Starts the sync without checking esp32Connected. Any connection requirement is left to
        // the orchestrator.
        syncOrch.startSync()
    }

    /** 触发眼镜 WiFi 同步 */
    fun glassWifiSync() {
        Log.i(TAG, "触发眼镜 WiFi 同步")
        // Reads the glass orchestrator straight from appCtx, since no cached getter is declared
        // for it.
        appCtx.glassSyncOrchestrator.startSync()
    }

    /** 切换眼镜后台 AI 前台服务 */
    fun toggleGlassAiService() {
        // Each new ViewModel reads this flag from the service; after that it changes only through
        // this method.
        val cur = _uiState.value.glassAiServiceEnabled
        if (cur) {
            Log.i(TAG, "停止眼镜 AI 后台服务")
            GlassAiForegroundService.stop(appCtx)
            // The flag is set as soon as stop or start is called, without waiting for the service
            // to confirm.
            _uiState.update { it.copy(glassAiServiceEnabled = false) }
        } else {
            Log.i(TAG, "启动眼镜 AI 后台服务")
            GlassAiForegroundService.start(appCtx)
            _uiState.update { it.copy(glassAiServiceEnabled = true) }
        }
    }

    /** 面容拍照 (1) / 拍照教学 (2) and 翻译教学: the pendant's capture commands, with the mode as param. */
    fun pendantFaceCapture(mode: Int) = esp32Ble.sendCommand(Esp32Action.FACE_CAPTURE, mode.toString())
    /**
     * Works like pendantFaceCapture: the mode goes out as decimal text, this time under
     * TRANSLATE_CAPTURE.
     */
    fun pendantTranslateCapture(mode: Int) = esp32Ble.sendCommand(Esp32Action.TRANSLATE_CAPTURE, mode.toString())

    fun goDataCenter() {
        // 占位，暂未实现
    }
}
