/*
 * Finds a BLE device whose advertised name contains one of the given matchers, opens a GATT link
 * to it and checks that the configured service has both the notify and the write characteristic.
 * It then enables notifications and reports CONNECTED once that succeeds. Callers are expected to
 * run startScan, pass the found device to connect, and write only after CONNECTED. Outgoing frames
 * are split into 20-byte chunks and queued; the `writing` flag keeps one chunk in flight, and each
 * onCharacteristicWrite sends the next. Incoming notifications go to onData or to a per-UUID
 * callback, and every state change reaches both the StateFlow and onStateChanged.
 */
package com.ixvono.device.device.ble

import android.Manifest
import android.annotation.SuppressLint
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.Context
import android.os.Handler
import android.os.Looper
import androidx.annotation.RequiresPermission

import java.util.UUID
import java.util.concurrent.ConcurrentLinkedQueue

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/** BLE 扫描/连接管理器 */
class BleManager(
    private val context: Context,
    private val serviceUuid: UUID,
    private val notifyUuid: UUID,
    private val writeUuid: UUID,
    private val nameMatchers: List<String>,
) {
    /**
     * SCANNING is set by startScan, CONNECTING by connect, DISCOVERING when the link comes up and
     * DISCONNECTING by disconnect. CONNECTED follows a successful CCCD write, or comes at once
     * when there is no CCCD. ERROR means discovery failed or the service lacks a characteristic.
     */
    enum class State {
        DISCONNECTED, SCANNING, CONNECTING, DISCOVERING, CONNECTED, DISCONNECTING, ERROR,
    }

    /**
     * StateFlow conflates equal values, so a repeated setState with the same state emits nothing
     * here, while onStateChanged still fires each time.
     */
    private val _state = MutableStateFlow<State>(State.DISCONNECTED)
    val state: StateFlow<State> = _state

    /** 最近一次连接的设备 MAC 地址（在 connect 时记录，disconnect 后保留） */
    var lastConnectedAddress: String? = null
        private set

    /** 最近一次连接的设备名称 */
    var lastConnectedName: String? = null
        private set

    /**
     * Called directly from the GATT callback with the raw bytes of the main notify characteristic;
     * it is not posted to the main handler.
     */
    var onData: ((ByteArray) -> Unit)? = null
    /**
     * Always posted to the main looper by setState, so it may run after the flow already shows a
     * later state.
     */
    var onStateChanged: ((State) -> Unit)? = null

    /**
     * Runs state callbacks, the scan timeout and the write retry.
     */
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * The current GATT client, or null when there is none; callbacks compare against it so a stale
     * connection cannot clear a newer one.
     */
    private var gatt: BluetoothGatt? = null

    /** 服务中的通知特征与写入特征 */
    private var notifyChar: BluetoothGattCharacteristic? = null
    private var writeChar: BluetoothGattCharacteristic? = null

    /** 额外的通知特征回调，key = 特征 UUID */
    private val additionalNotifyCallbacks = mutableMapOf<UUID, ((ByteArray) -> Unit)>()

    /**
     * Null when the system has no BluetoothManager; startScan then reports an error.
     */
    private val adapter = (context.getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager)?.adapter

    /** 写队列（分包后的数据块） */
    private val writeQueue = ConcurrentLinkedQueue<ByteArray>()
    /**
     * True from a successful writeCharacteristic call until onCharacteristicWrite arrives.
     */
    private var writing = false

    private fun setState(s: State) {
        _state.value = s
        mainHandler.post { onStateChanged?.invoke(s) }
    }

    /** 扫描：返回可连接设备引用回调 */
    @SuppressLint("MissingPermission")
    @RequiresPermission(allOf = [Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.ACCESS_FINE_LOCATION])
    fun startScan(timeoutMs: Long = 10_000, onFound: (BluetoothDevice) -> Unit, onTimeout: () -> Unit = {}, onError: (String) -> Unit = {}) {
        val a = adapter
        val scanner = a?.bluetoothLeScanner
        // Returns without changing state when the adapter or scanner is missing or Bluetooth is
        // off.
        if (scanner == null || a?.isEnabled != true) {
            onError("蓝牙未启用")
            return
        }
        // Ensures only the first matching advertiser is reported, even if more results arrive
        // before the stop takes effect.
        var found = false
        val cb = object : ScanCallback() {
            override fun onScanResult(callbackType: Int, result: ScanResult) {
                val dev = result.device ?: return
                // The advertised name is preferred over the cached device name; with neither, the
                // empty name is rejected by matchName.
                val name = result.scanRecord?.deviceName ?: dev.name ?: ""
                if (matchName(name) && !found) {
                    found = true
                    // State stays SCANNING after a match until connect sets CONNECTING.
                    scanner.stopScan(this)
                    onFound(dev)
                }
            }
            // A scan failure does not change state; the timeout still fires later and, with found
            // still false, sets DISCONNECTED and calls onTimeout as well.
            override fun onScanFailed(errorCode: Int) { onError("扫描失败 code=$errorCode") }
        }
        setState(State.SCANNING)
        val settings = ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build()
        // No scan filters are passed, so every advertiser reaches onScanResult and matchName does
        // the filtering.
        scanner.startScan(null, settings, cb)
        // This timeout is not cancelled on a match; it then runs and does nothing.
        mainHandler.postDelayed({
            if (!found) { scanner.stopScan(cb); setState(State.DISCONNECTED); onTimeout() }
        }, timeoutMs)
    }

    /**
     * Case-insensitive substring test: "esp32-devkit" becomes "ESP32-DEVKIT", which contains
     * "ESP32", so it matches. An empty matcher list matches nothing.
     */
    private fun matchName(name: String): Boolean {
        if (name.isBlank() || nameMatchers.isEmpty()) return false
        val upper = name.uppercase()
        return nameMatchers.any { n -> upper.contains(n.uppercase()) }
    }

    /** 连接（通过设备引用连接） */
    @SuppressLint("MissingPermission")
    @RequiresPermission(allOf = [Manifest.permission.BLUETOOTH_CONNECT])
    fun connect(device: BluetoothDevice) {
        // Recorded before the attempt, so these values are kept even if the connection fails.
        lastConnectedAddress = device.address
        lastConnectedName = device.name
        setState(State.CONNECTING)
        // A link left open (e.g. after ERROR) is closed before the new one takes its place.
        gatt?.close()
        // autoConnect is false, so this is a direct attempt, and TRANSPORT_LE forces an LE link on
        // dual-mode devices.
        gatt = device.connectGatt(context, false, object : BluetoothGattCallback() {
            @SuppressLint("MissingPermission")
            override fun onConnectionStateChange(g: BluetoothGatt, status: Int, newState: Int) {
                // Only the connected and disconnected states are acted on; the status argument is
                // not checked.
                when (newState) {
                    BluetoothProfile.STATE_CONNECTED -> {
                        setState(State.DISCOVERING)
                        g.discoverServices()
                    }
                    BluetoothProfile.STATE_DISCONNECTED -> {
                        setState(State.DISCONNECTED)
                        g.close()
                        // Only clears the field if it still points to this connection, so a newer
                        // connection is not dropped. A drop the app did not ask for leaves a chunk
                        // unanswered: it and the queue go, as disconnect() drops them.
                        if (gatt === g) {
                            gatt = null
                            writeQueue.clear()
                            writing = false
                        }
                    }
                }
            }

            @SuppressLint("MissingPermission")
            override fun onServicesDiscovered(g: BluetoothGatt, status: Int) {
                // On ERROR the link stays open and gatt stays set.
                if (status != BluetoothGatt.GATT_SUCCESS) {
                    setState(State.ERROR); return
                }
                val svc = g.getService(serviceUuid) ?: run { setState(State.ERROR); return }
                notifyChar = svc.getCharacteristic(notifyUuid)
                writeChar = svc.getCharacteristic(writeUuid)
                if (notifyChar == null || writeChar == null) {
                    setState(State.ERROR); return
                }
                // CONNECTED is reached from onDescriptorWrite, or at once inside enableNotify when
                // there is no CCCD.
                enableNotify(g, notifyChar!!)
            }

            // Older Android versions deliver notifications here and expose the bytes through
            // characteristic.value; a null value becomes an empty array.
            @Deprecated("Deprecated in Java")
            override fun onCharacteristicChanged(g: BluetoothGatt, characteristic: BluetoothGattCharacteristic) {
                val bytes = characteristic.value ?: ByteArray(0)
                if (characteristic.uuid == notifyUuid) {
                    onData?.invoke(bytes)
                } else {
                    additionalNotifyCallbacks[characteristic.uuid]?.invoke(bytes)
                }
            }

            // On Android 13 and later the bytes arrive as the value argument instead.
            override fun onCharacteristicChanged(g: BluetoothGatt, characteristic: BluetoothGattCharacteristic, value: ByteArray) {
                if (characteristic.uuid == notifyUuid) {
                    onData?.invoke(value)
                } else {
                    additionalNotifyCallbacks[characteristic.uuid]?.invoke(value)
                }
            }

            // The flag is cleared and the queue moves on even when the write failed, so a failed
            // chunk is not resent.
            override fun onCharacteristicWrite(g: BluetoothGatt, characteristic: BluetoothGattCharacteristic, status: Int) {
                writing = false
                if (status != BluetoothGatt.GATT_SUCCESS) {
                    android.util.Log.w("BleManager", "BLE 写失败 status=$status, 队列剩余 ${writeQueue.size}")
                }
                flushWrites(g)
            }

            override fun onDescriptorWrite(g: BluetoothGatt, descriptor: BluetoothGattDescriptor, status: Int) {
                // This also fires for CCCD writes made by the public enableNotify, setting
                // CONNECTED again. A failed descriptor write leaves the state at DISCOVERING.
                if (descriptor.uuid == CCCD_UUID && status == BluetoothGatt.GATT_SUCCESS) {
                    setState(State.CONNECTED)
                }
            }
        }, BluetoothDevice.TRANSPORT_LE)
    }

    @SuppressLint("MissingPermission")
    private fun enableNotify(g: BluetoothGatt, characteristic: BluetoothGattCharacteristic) {
        // Turns on local delivery; the device starts sending only after the CCCD write below.
        g.setCharacteristicNotification(characteristic, true)
        val desc = characteristic.getDescriptor(CCCD_UUID)
        if (desc != null) {
            desc.value = BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
            g.writeDescriptor(desc)
        } else {
            setState(State.CONNECTED)
        }
    }

    /**
     * 开启额外 characteristic 的通知
     * gatt 为 null 或找不到服务/特征时直接返回
     */
    @SuppressLint("MissingPermission")
    @RequiresPermission(allOf = [Manifest.permission.BLUETOOTH_CONNECT])
    fun enableNotify(charUuid: UUID, onReceive: (ByteArray) -> Unit) {
        // Looks only inside serviceUuid. The callback is registered before the descriptor write,
        // so notifications arriving straight after it are routed.
        val g = gatt ?: return
        val svc = g.getService(serviceUuid) ?: return
        val char = svc.getCharacteristic(charUuid) ?: return
        additionalNotifyCallbacks[charUuid] = onReceive
        g.setCharacteristicNotification(char, true)
        val desc = char.getDescriptor(CCCD_UUID)
        if (desc != null) {
            desc.value = BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
            g.writeDescriptor(desc)
        }
    }

    /** 入队并异步写，按 20 字节分包 */
    fun write(frame: ByteArray) {
        // The fields are read once into locals, so a disconnect that runs at the same time cannot
        // null them partway through.
        val gatt = gatt
        val wc = writeChar
        if (gatt == null) {
            android.util.Log.w("BleManager", "BLE write 失败: gatt 为 null (state=${_state.value})"); return
        }
        if (wc == null) {
            android.util.Log.w("BleManager", "BLE write 失败: writeChar 未就绪 (state=${_state.value})"); return
        }
        // A 45-byte frame becomes chunks of 20, 20 and 5 bytes; an empty frame queues nothing.
        for (chunk in frame.toList().chunked(MAX_WRITE_CHUNK)) {
            writeQueue.add(chunk.toByteArray())
        }
        // Starts sending only if no chunk is in flight; otherwise the pending write callback picks
        // up the new chunks.
        flushWrites(gatt)
    }

    @SuppressLint("MissingPermission")
    private fun flushWrites(g: BluetoothGatt) {
        if (writing) return
        val next = writeQueue.poll() ?: return
        val wc = writeChar ?: return
        writing = true
        // Write-with-response, so onCharacteristicWrite fires and drives the next chunk.
        wc.writeType = BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT
        wc.value = next
        // A false return means the stack did not start the write; the queue is retried on the same
        // client after 200 ms.
        if (!g.writeCharacteristic(wc)) {
            android.util.Log.w("BleManager", "writeCharacteristic 返回 false，重置 writing，队列剩余 ${writeQueue.size}")
            writing = false
            // 200ms 后重试
            mainHandler.postDelayed({ flushWrites(g) }, 200)
        }
    }

    @SuppressLint("MissingPermission")
    @RequiresPermission(allOf = [Manifest.permission.BLUETOOTH_CONNECT])
    fun disconnect() {
        // Queued chunks are dropped before the link is closed. With no client, state goes straight
        // to DISCONNECTED; otherwise it comes from onConnectionStateChange.
        setState(State.DISCONNECTING)
        writeQueue.clear()
        writing = false
        gatt?.disconnect() ?: setState(State.DISCONNECTED)
    }

    @SuppressLint("MissingPermission")
    @RequiresPermission(allOf = [Manifest.permission.BLUETOOTH_CONNECT])
    fun release() {
        // Closes the client directly, without a disconnect request, and sets the state itself.
        gatt?.close()
        gatt = null
        setState(State.DISCONNECTED)
    }

    companion object {
        /**
         * 20 bytes is the default ATT MTU of 23 minus the 3-byte write header.
         */
        const val MAX_WRITE_CHUNK = 20
        /** Client Characteristic Configuration descriptor (0x2902). */
        val CCCD_UUID: UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")
    }
}
