/*
 * Adapts the generic BleManager to an ESP32 device by fixing the service and characteristic UUIDs
 * and the name matchers. Raw notification bytes go through a frame parser that persists across
 * notifications, each resulting frame string is parsed into an Esp32Response, and that response is
 * emitted on responses. Commands are built into frames and handed to BleManager.write, which
 * splits and queues them. Coroutines can suspend until a matching response arrives or until the
 * link is CONNECTED again.
 */
package com.ixvono.device.device.ble

import android.Manifest
import android.annotation.SuppressLint
import android.bluetooth.BluetoothDevice
import android.content.Context
import androidx.annotation.RequiresPermission

import com.ixvono.device.protocol.esp32.Esp32Action
import com.ixvono.device.protocol.esp32.Esp32FrameParser
import com.ixvono.device.protocol.esp32.Esp32Response
import com.ixvono.device.protocol.esp32.Esp32ResponseParser
import com.ixvono.device.protocol.esp32.buildEsp32CommandFrame

import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first

/**
 * ESP32 BLE 连接器
 * 负责 BLE 扫描、连接、帧发送（含分片）、帧接收解析
 */
class Esp32BleManager(
    context: Context,
) {
    /**
     * Notifications are taken from TX and writes go to RX.
     */
    private val ble = BleManager(
        context = context,
        serviceUuid = Esp32BleUuids.SERVICE,
        notifyUuid = Esp32BleUuids.TX,
        writeUuid = Esp32BleUuids.RX,
        nameMatchers = listOf("BL-XingKou-A1", "ESP32"),
    )

    /**
     * The same flow as BleManager's, so it shows every transition, including SCANNING and ERROR.
     */
    val state: StateFlow<BleManager.State> = ble.state

    private val parser = Esp32FrameParser()
    /**
     * There is no replay, so responses emitted while nobody is collecting are lost; awaitResponse
     * must already be collecting before the command is sent. When subscribers fall more than 64
     * behind, tryEmit fails and drops the response.
     */
    private val _responses = MutableSharedFlow<Esp32Response>(extraBufferCapacity = 64)
    val responses: SharedFlow<Esp32Response> = _responses

    init {
        // Replaces BleManager's onData and runs on the GATT callback. Each string the parser
        // yields becomes one emitted response.
        ble.onData = { rawBytes ->
            for (frameStr in parser.feed(rawBytes)) {
                _responses.tryEmit(Esp32ResponseParser.parse(frameStr))
            }
        }
    }

    @SuppressLint("MissingPermission")
    @RequiresPermission(allOf = [Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.ACCESS_FINE_LOCATION])
    fun startScan(
        onFound: (BluetoothDevice) -> Unit,
        onTimeout: () -> Unit = {},
        onError: (String) -> Unit = {},
    ) {
        // Uses BleManager's default 10-second scan timeout.
        ble.startScan(
            onFound = onFound,
            onTimeout = onTimeout,
            onError = onError,
        )
    }

    @SuppressLint("MissingPermission")
    @RequiresPermission(allOf = [Manifest.permission.BLUETOOTH_CONNECT])
    fun connect(device: BluetoothDevice) { ble.connect(device) }

    @SuppressLint("MissingPermission")
    @RequiresPermission(allOf = [Manifest.permission.BLUETOOTH_CONNECT])
    fun disconnect() { ble.disconnect() }

    /** 最近一次连接的设备地址 */
    val lastConnectedAddress: String? get() = ble.lastConnectedAddress

    /** 最近一次连接的设备名称 */
    val lastConnectedName: String? get() = ble.lastConnectedName

    /**
     * Closes the GATT client without a disconnect request; the state becomes DISCONNECTED
     * directly.
     */
    @SuppressLint("MissingPermission")
    @RequiresPermission(allOf = [Manifest.permission.BLUETOOTH_CONNECT])
    fun release() { ble.release() }

    /** 发送按键指令（自动构建帧格式，分片写入 BLE） */
    @SuppressLint("MissingPermission")
    @RequiresPermission(allOf = [Manifest.permission.BLUETOOTH_CONNECT])
    fun sendCommand(action: Esp32Action, param: String? = null) {
        android.util.Log.i("Esp32Ble", "发送命令: ${action.action} param=$param state=${ble.state.value}")
        val frame = buildEsp32CommandFrame(action, param)
        // When there is no link or no write characteristic, the frame is dropped with only a
        // logged warning.
        ble.write(frame)
    }

    /** 等第一条 [predicate] 返回 true 的响应；flow 结束而无匹配时抛出。 */
    suspend fun awaitResponse(predicate: (Esp32Response) -> Boolean): Esp32Response =
        responses.first { predicate(it) }

    /** 等到 BLE 重新进入 [BleManager.State.CONNECTED]。 */
    suspend fun awaitBleReconnect(): BleManager.State =
        state.first { it == BleManager.State.CONNECTED }

    /** 直接发送原始帧 */
    @SuppressLint("MissingPermission")
    @RequiresPermission(allOf = [Manifest.permission.BLUETOOTH_CONNECT])
    fun sendFrame(frame: ByteArray) { ble.write(frame) }
}
