package com.ixvono.device.device

import com.ixvono.device.IxvonoApp
import com.ixvono.device.device.ble.BleManager
import com.ixvono.device.device.glass.GlassAiManager
import com.ixvono.device.protocol.esp32.Esp32Action
import com.ixvono.device.protocol.esp32.Esp32Response
import com.ixvono.device.stubs.GlassesStandIn
import com.ixvono.device.stubs.PendantStandIn
import java.io.ByteArrayOutputStream
import kotlin.math.sin
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The pendant and the glasses over BLE, through the app's managers, against the device stand-ins. */
@RunWith(RobolectricTestRunner::class)
class BleDevicesTest {
    private val app = IxvonoApp.instance

    private suspend fun connected(state: StateFlow<BleManager.State>) =
        withTimeout(5_000) { state.first { it == BleManager.State.CONNECTED } }

    @Test
    fun pendantAnswersWifiStats() = runBlocking {
        PendantStandIn.attach(app)
        val ble = app.esp32Ble
        ble.startScan(onFound = { ble.connect(it) })
        connected(ble.state)
        assertEquals("BL-XingKou-A1", ble.lastConnectedName)
        val reply = async(Dispatchers.Default, CoroutineStart.UNDISPATCHED) {
            ble.responses.first { it is Esp32Response.WifiStats }
        }
        ble.sendCommand(Esp32Action.WIFI_STATS)
        val stats = withTimeout(5_000) { reply.await() } as Esp32Response.WifiStats
        assertTrue("duty_pct" in stats.raw)
    }

    @Test
    fun glassesPhotoArrivesOverBle() = runBlocking {
        val glasses = GlassesStandIn.attach(app)
        val ble = app.glassBle
        ble.startScan(onFound = { ble.connect(it) })
        connected(ble.state)
        val file = withTimeout(20_000) { app.glassPhotoService.captureViaBle() }
        assertArrayEquals(glasses.photos.last().data, file!!.readBytes())
    }

    @Test
    fun glassesWakeButtonGivesSpeech() = runBlocking {
        val glasses = GlassesStandIn.attach(app)
        val ble = app.glassBle
        ble.startScan(onFound = { ble.connect(it) })
        connected(ble.state)
        val ai = GlassAiManager()
        val pcm = ByteArrayOutputStream()
        ai.onDecodedPcm = { synchronized(pcm) { pcm.write(it) } }
        ai.attach(ble.frames, ble.state)
        glasses.pressWakeButton(ShortArray(16_000) { (8000 * sin(it * 0.15)).toInt().toShort() })
        withTimeout(10_000) { ai.state.first { it == GlassAiManager.State.RECOGNIZING } }
        // One second of 16 kHz speech comes back resampled to 24 kHz, 16-bit.
        assertTrue(synchronized(pcm) { pcm.size() } >= 40_000)
        ai.detach()
    }
}
