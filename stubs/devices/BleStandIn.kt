package com.ixvono.device.stubs

import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.bluetooth.le.ScanResult
import android.content.Context
import com.ixvono.device.device.ble.BleManager
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import org.robolectric.Shadows.shadowOf

/**
 * Plain stand-in plumbing for a BLE peripheral on Robolectric's Bluetooth shadows, not a device.
 * It shows [name] to every LE scan, answers connectGatt with one GATT service (RX for the app's
 * writes, notify characteristics with a CCCD each), hands each written chunk to [onWrite] and
 * sends notifications through the app's own BluetoothGattCallback. The device's side runs on its
 * own thread with a short link delay, as real GATT callbacks arrive off the main thread.
 */
abstract class BleStandIn(
    context: Context,
    val name: String,
    address: String,
    serviceUuid: UUID,
    rxUuid: UUID,
    notifyUuids: List<UUID>,
) {
    private val radio = Executors.newSingleThreadScheduledExecutor { Thread(it, name).apply { isDaemon = true } }
    private val service = BluetoothGattService(serviceUuid, BluetoothGattService.SERVICE_TYPE_PRIMARY).apply {
        addCharacteristic(BluetoothGattCharacteristic(rxUuid, BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE))
        for (uuid in notifyUuids) addCharacteristic(BluetoothGattCharacteristic(uuid, BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0).apply {
            addDescriptor(BluetoothGattDescriptor(BleManager.CCCD_UUID, BluetoothGattDescriptor.PERMISSION_WRITE))
        })
    }
    @Volatile private var link: Pair<BluetoothGatt, BluetoothGattCallback>? = null
    private val subscribed = ConcurrentHashMap.newKeySet<UUID>()
    /** Whether the app holds a link to this device, as the device sees it. */
    val connected get() = link != null
    /** Set, the link is lost at the app's next write, before that write is answered (out of reach). */
    @Volatile var dropAtNextWrite = false

    init {
        val adapter = (context.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter
        shadowOf(adapter).setEnabled(true)
        val device = adapter.getRemoteDevice(address)
        shadowOf(device).setName(name)
        shadowOf(device).setGattConnectionInterceptor { gatt -> accept(gatt) }
        shadowOf(adapter.bluetoothLeScanner).addScanResult(ScanResult(device, null, -50, 0L))
    }

    /** A chunk the app wrote to RX, on the device's thread. */
    protected abstract fun onWrite(bytes: ByteArray)

    /** The app enabled notifications of [uuid], on the device's thread. */
    protected open fun onSubscribed(uuid: UUID) {}

    /** Runs [block] on the device's thread after the link delay. */
    protected fun later(block: () -> Unit) { radio.schedule(block, LINK_DELAY_MS, TimeUnit.MILLISECONDS) }

    protected fun pause(ms: Long) = Thread.sleep(ms)

    /** Notifies [bytes] on [uuid] in 20-byte pieces, [paceMs] apart, if the app subscribed to it. */
    protected fun notify(uuid: UUID, bytes: ByteArray, paceMs: Long = 0) {
        val (gatt, app) = link ?: return
        if (uuid !in subscribed) return
        val characteristic = service.getCharacteristic(uuid)
        for (piece in bytes.toList().chunked(BleManager.MAX_WRITE_CHUNK)) {
            app.onCharacteristicChanged(gatt, characteristic, piece.toByteArray())
            if (paceMs > 0) pause(paceMs)
        }
    }

    /** Stands between the shadow GATT and the app's callback to see what the app writes. */
    private fun accept(gatt: BluetoothGatt) {
        val shadow = shadowOf(gatt)
        val app = shadow.gattCallback
        subscribed.clear()
        shadow.addDiscoverableService(service)
        shadow.setGattCallback(object : BluetoothGattCallback() {
            override fun onConnectionStateChange(g: BluetoothGatt, status: Int, newState: Int) {
                if (newState == BluetoothProfile.STATE_DISCONNECTED) { link = null; subscribed.clear() }
                app.onConnectionStateChange(g, status, newState)
            }
            override fun onServicesDiscovered(g: BluetoothGatt, status: Int) = app.onServicesDiscovered(g, status)
            override fun onCharacteristicWrite(g: BluetoothGatt, c: BluetoothGattCharacteristic, status: Int) {
                if (dropAtNextWrite) { dropAtNextWrite = false; return onConnectionStateChange(g, 8, BluetoothProfile.STATE_DISCONNECTED) }
                // Taken before the app's callback queues its next chunk into the same characteristic.
                val bytes = c.value.copyOf()
                later { onWrite(bytes) }
                app.onCharacteristicWrite(g, c, status)
            }
            override fun onDescriptorWrite(g: BluetoothGatt, d: BluetoothGattDescriptor, status: Int) {
                val uuid = d.characteristic.uuid
                subscribed += uuid
                app.onDescriptorWrite(g, d, status)
                later { onSubscribed(uuid) }
            }
        })
        link = gatt to app
        later { shadow.notifyConnection(gatt.device.address) }
    }

    companion object {
        const val LINK_DELAY_MS = 30L
    }
}
