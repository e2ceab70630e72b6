/*
 * Tests the BLE managers against simulated peripherals from BleStandIn. It also tests the glasses'
 * voice state machine fed with encoded Opus frames, and the foreground service that runs one voice
 * turn from the glasses' wake button. Peer records what the app writes to it and notifies bytes
 * back. connected suspends on a manager's state flow, and until polls a condition with a deadline.
 * Robolectric provides the Android BLE, notification and audio layers.
 */
package com.ixvono.device.device

import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.os.Looper
import com.ixvono.device.IxvonoApp
import com.ixvono.device.device.ble.BleManager
import com.ixvono.device.device.ble.Esp32BleUuids
import com.ixvono.device.device.glass.GlassAiManager
import com.ixvono.device.protocol.esp32.Esp32Frame
import com.ixvono.device.protocol.esp32.Esp32Response
import com.ixvono.device.protocol.glass.Ac55ParsedFrame
import com.ixvono.device.service.GlassAiForegroundService
import com.ixvono.device.stubs.BleStandIn
import com.ixvono.device.stubs.StandIns
import io.github.jaredmdobson.concentus.OpusApplication
import io.github.jaredmdobson.concentus.OpusEncoder
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicInteger
import kotlin.math.sin
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.take
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAudioTrack

/** The app's BLE managers, the glasses' voice pipeline and the background wake service. */
@RunWith(RobolectricTestRunner::class)
class BleDevicesTest {
    private val app = IxvonoApp.instance

    /** A pendant-shaped peer that keeps each chunk the app writes and notifies what the test gives it. */
    private class Peer(name: String, address: String) : BleStandIn(
        IxvonoApp.instance, name, address, Esp32BleUuids.SERVICE, Esp32BleUuids.RX, listOf(Esp32BleUuids.TX),
    ) {
        /**
         * Filled as writes arrive and polled from the test thread.
         */
        val chunks = CopyOnWriteArrayList<ByteArray>()
        override fun onWrite(bytes: ByteArray) { chunks += bytes }
        /**
         * Notifies on TX, the characteristic that the app's replies are read from.
         */
        fun send(bytes: ByteArray) = notify(Esp32BleUuids.TX, bytes)
    }

    /**
     * Suspends until the state reaches CONNECTED and throws a timeout after 5 s.
     */
    private suspend fun connected(state: StateFlow<BleManager.State>) =
        withTimeout(5_000) { state.first { it == BleManager.State.CONNECTED } }

    /** Waits for [cond], running the main looper, where the app's callbacks are posted. */
    private fun until(what: String, ms: Long = 30_000, cond: () -> Boolean) {
        val end = System.currentTimeMillis() + ms
        while (!cond()) {
            shadowOf(Looper.getMainLooper()).idle()
            check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
            Thread.sleep(20)
        }
    }

    @Test
    fun managersPickTheirDevicesByName() {
        // Neither Speaker nor the empty name matches either manager.
        Peer("Speaker", "00:00:00:00:00:01")
        Peer("", "00:00:00:00:00:02")
        Peer("my-esp32-01", "00:00:00:00:00:03")
        val found = mutableListOf<String>()
        var timedOut = false
        app.glassBle.startScan(onFound = { found += it.name }, onTimeout = { timedOut = true })
        // Advancing the main looper by 11 s lets the glasses scan run out with no match and call
        // onTimeout.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11))
        assertTrue(timedOut)
        assertEquals(BleManager.State.DISCONNECTED, app.glassBle.state.value)
        // Names match as substrings, whatever their case.
        app.esp32Ble.startScan(onFound = { found += it.name })
        // Added after the first scans, then found by a fresh glasses scan.
        Peer("jl-AC55", "00:00:00:00:00:04")
        app.glassBle.startScan(onFound = { found += it.name })
        // Only the two matching names appear, each once and in scan order.
        assertEquals(listOf("my-esp32-01", "jl-AC55"), found)
    }

    @Test
    fun writesGoOutIn20ByteChunksAndNotificationsAreReassembled() = runBlocking {
        val peer = Peer("ESP32", "24:0A:C4:00:00:01")
        val ble = app.esp32Ble
        ble.startScan(onFound = { ble.connect(it) })
        connected(ble.state)
        // 45 bytes split into chunks of 20 + 20 + 5.
        val frame = ByteArray(45) { it.toByte() }
        ble.sendFrame(frame)
        val end = System.currentTimeMillis() + 5_000
        while (peer.chunks.size < 3 && System.currentTimeMillis() < end) Thread.sleep(20)
        assertEquals(listOf(20, 20, 5), peer.chunks.map { it.size })
        // The chunks rejoin into the exact frame.
        assertArrayEquals(frame, peer.chunks.reduce { a, b -> a + b })
        // Two replies notified back to back in 20-byte pieces come out whole and in order.
        val replies = async(Dispatchers.Default, CoroutineStart.UNDISPATCHED) { ble.responses.take(2).toList() }
        peer.send(Esp32Frame.build("""{"type":"sync_status","total":3,"newest":1700000000}""") + Esp32Frame.build("""{"type":"ok"}"""))
        // The frames' JSON becomes typed responses: sync_status with total and newest, and ok as
        // CmdOk.
        assertEquals(listOf(Esp32Response.SyncStatus(3, 1700000000), Esp32Response.CmdOk), withTimeout(5_000) { replies.await() })
    }

    @Test
    fun writesGoOutAgainAfterTheLinkDropsMidWrite() = runBlocking {
        val peer = Peer("ESP32", "24:0A:C4:00:00:01")
        val ble = app.esp32Ble
        ble.startScan(onFound = { ble.connect(it) })
        connected(ble.state)
        // The peer drops the link at the next write.
        peer.dropAtNextWrite = true
        ble.sendFrame(ByteArray(45) { it.toByte() })
        // The failed write leaves the manager DISCONNECTED.
        assertEquals(BleManager.State.DISCONNECTED, ble.state.value)
        ble.startScan(onFound = { ble.connect(it) })
        connected(ble.state)
        val frame = byteArrayOf(1, 2, 3)
        ble.sendFrame(frame)
        val end = System.currentTimeMillis() + 5_000
        while (peer.chunks.isEmpty() && System.currentTimeMillis() < end) Thread.sleep(20)
        // Only the new 3-byte frame arrived: nothing of the dropped 45-byte frame came along, and
        // writing works again after reconnecting.
        assertEquals(listOf(frame.toList()), peer.chunks.map { it.toList() })
    }

    @Test
    fun listeningEndsAfterSpeechThenSilence() = runBlocking {
        val frames = MutableSharedFlow<Ac55ParsedFrame>()
        val ai = GlassAiManager()
        ai.attach(frames, MutableStateFlow(true))
        // Waits for the manager to subscribe, since a SharedFlow without replay drops emits that
        // have no subscriber.
        frames.subscriptionCount.first { it > 0 }
        // Mono 16 kHz audio at a constant 16 kbit/s: each 20 ms frame of 320 samples encodes to
        // 16000 × 0.02 / 8 = 40 bytes, the size of packet.
        val encoder = OpusEncoder(16_000, 1, OpusApplication.OPUS_APPLICATION_VOIP).apply { setBitrate(16_000); setUseVBR(false) }
        val packet = ByteArray(40)
        // Without a buffer, each emit waits until the manager has taken the frame, so the state
        // read after the next one has seen every frame before it.
        suspend fun send(cmd: Int, payload: ByteArray = ByteArray(0)) = frames.emit(Ac55ParsedFrame(cmd, payload, true))
        suspend fun say(amplitude: Int, frameCount: Int) = repeat(frameCount) {
            val pcm = ShortArray(320) { i -> (amplitude * sin(i * 0.15)).toInt().toShort() }
            // encode returns the encoded length, and copyOf trims the packet to it.
            send(0x46, packet.copyOf(encoder.encode(pcm, 0, 320, packet, 0, packet.size)))
        }
        send(0x97)
        // 200 silent frames of 20 ms are 4 s of silence.
        say(0, 200)
        send(0x17)
        assertEquals("leading silence", GlassAiManager.State.LISTENING, ai.state.value)
        // 25 loud frames give 0.5 s of speech, then 150 silent ones give 3 s of silence, which is
        // not yet enough to end listening.
        say(8000, 25)
        say(0, 150)
        send(0x17)
        assertEquals(GlassAiManager.State.LISTENING, ai.state.value)
        // 40 more silent frames bring the silence after speech to 3.8 s, which must end listening.
        say(0, 40)
        send(0x17)
        assertEquals(GlassAiManager.State.RECOGNIZING, ai.state.value)
        ai.detach()
    }

    @Test
    fun wakeButtonRunsOneTurnOfTheBackgroundService() {
        val standIns = StandIns.start(listOf("glasses"))
        // Counts the bytes written to Robolectric's AudioTrack shadow, which is what the service
        // played.
        val played = AtomicInteger()
        val listener = ShadowAudioTrack.OnAudioDataWrittenListener { _, bytes, _ -> played.addAndGet(bytes.size) }
        ShadowAudioTrack.addAudioDataListener(listener)
        try {
            val ble = app.glassBle
            ble.startScan(onFound = { ble.connect(it) })
            runBlocking { connected(ble.state) }
            val start = Intent(app, GlassAiForegroundService::class.java).setAction(GlassAiForegroundService.ACTION_START)
            // Starts the service the way the system would, with ACTION_START.
            Robolectric.buildService(GlassAiForegroundService::class.java, start).create().startCommand(0, 1)
            val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))
            val titles = mutableListOf<String>()
            var recognised = ""
            // 3 s of speech, a soft tail that only the glasses count as voice, then silence.
            val pcm = ShortArray(16_000 * 8) { i ->
                val amplitude = if (i < 48_000) 8000 else if (i < 56_000) 450 else 0
                (amplitude * sin(i * 0.15)).toInt().toShort()
            }
            // pcm is 8 s at 16 kHz: 3 s at amplitude 8000, then 0.5 s at 450, then 4.5 s of zeros.
            standIns.glasses!!.pressWakeButton(pcm)
            // Records each change of the notification title and keeps the text shown under 已识别; it
            // stops once 播放中 has turned back into 待命中.
            until("the turn to end") {
                val n = notifications.getNotification(GlassAiForegroundService.NOTIFICATION_ID)
                val title = n?.extras?.getString(Notification.EXTRA_TITLE) ?: ""
                if (title == "已识别") recognised = n!!.extras.getCharSequence(Notification.EXTRA_TEXT).toString()
                if (titles.lastOrNull() != title) titles += title
                titles.takeLast(2) == listOf("播放中", "待命中")
            }
            // The turn starts from standby and listens first.
            assertEquals(listOf("待命中", "聆听中"), titles.take(2))
            // 已识别 comes after those two titles and before playback.
            assertTrue(titles.toString(), titles.indexOf("已识别") in 2 until titles.indexOf("播放中"))
            assertTrue(recognised, "秒的语音" in recognised)
            assertTrue(played.get() > 0)
        } finally {
            // The listener is registered statically on ShadowAudioTrack, so it is removed even
            // when the test fails.
            ShadowAudioTrack.removeAudioDataListener(listener)
            standIns.stop()
        }
    }
}
