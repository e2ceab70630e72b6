package com.ixvono.device.device.glass

import android.bluetooth.BluetoothDevice
import android.content.Context
import com.ixvono.device.device.ble.BleManager
import com.ixvono.device.protocol.glass.Ac55Command
import com.ixvono.device.protocol.glass.Ac55Frame
import com.ixvono.device.protocol.glass.Ac55FrameParser
import com.ixvono.device.protocol.glass.Ac55ParsedFrame
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * AC55 BLE manager. Wraps the generic [BleManager] with AC55 service UUIDs and
 * the streaming frame parser, exposing a typed flow of [Ac55ParsedFrame]s.
 */
class GlassBleManager(context: Context) {

    private val ble = BleManager(
        context,
        GlassBleUuids.SERVICE,
        GlassBleUuids.TX,
        GlassBleUuids.RX,
        listOf("JL-", "M89-S"),
    )

    val state: StateFlow<BleManager.State> = ble.state

    private val parser = Ac55FrameParser()
    /**
     * With replay 0 and no subscriber, tryEmit discards the frame. With a slow subscriber, frames
     * beyond the 64 extra slots make tryEmit return false and are lost.
     */
    private val _frames = MutableSharedFlow<Ac55ParsedFrame>(extraBufferCapacity = 64)
    val frames: SharedFlow<Ac55ParsedFrame> = _frames

    /** Raw data messages from the RAW channel. */
    private val _rawData = MutableSharedFlow<ByteArray>(extraBufferCapacity = 64)
    val rawData: SharedFlow<ByteArray> = _rawData

    init {
        ble.onData = { bytes ->
            for (frame in parser.feed(bytes)) {
                _frames.tryEmit(frame)
            }
        }
    }

    /** Subscribe to the glasses' RAW notification channel. */
    fun enableRawDataChannel() {
        // RAW bytes are forwarded as received, without going through the AC55 parser.
        ble.enableNotify(GlassBleUuids.RAW) { bytes ->
            _rawData.tryEmit(bytes)
        }
    }

    fun startScan(onFound: (BluetoothDevice) -> Unit, onTimeout: () -> Unit = {}, onError: (String) -> Unit = {}) =
        ble.startScan(onFound = onFound, onTimeout = onTimeout, onError = onError)

    fun connect(device: BluetoothDevice) = ble.connect(device)

    fun disconnect() = ble.disconnect()

    fun release() = ble.release()

    val lastConnectedAddress: String? get() = ble.lastConnectedAddress
    val lastConnectedName: String? get() = ble.lastConnectedName

    /** Send an already-built AC55 frame. */
    fun sendFrame(frame: ByteArray) {
        ble.write(frame)
    }

    /** Convenience: build a command frame via [Ac55Frame.buildCmd] and send it. */
    fun sendCmd(cmd: Ac55Command, param: Int) {
        sendFrame(Ac55Frame.buildCmd(cmd.cmd, param))
    }

}
