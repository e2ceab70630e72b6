package com.ixvono.device.service

import android.net.ConnectivityManager
import com.ixvono.device.IxvonoApp
import com.ixvono.device.device.ble.BleManager
import com.ixvono.device.protocol.crypto.Crypto
import com.ixvono.device.protocol.glass.buildTakePhoto
import com.ixvono.device.stubs.AiStandIn
import com.ixvono.device.stubs.GlassesStandIn
import com.ixvono.device.stubs.PendantStandIn
import java.io.File
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Syncs from the pendant's and the glasses' hotspots, joined over Wi-Fi, against the device stand-ins. */
@RunWith(RobolectricTestRunner::class)
class DeviceSyncTest {
    private val app = IxvonoApp.instance
    private val cm = app.getSystemService(ConnectivityManager::class.java)!!

    /**
     * Waits at most 5 s for the BLE state to reach CONNECTED.
     */
    private suspend fun connected(state: StateFlow<BleManager.State>) =
        withTimeout(5_000) { state.first { it == BleManager.State.CONNECTED } }

    /**
     * Polls every 20 ms, and withTimeout cancels the wait with a timeout exception after ms
     * milliseconds.
     */
    private suspend fun until(ms: Long, done: () -> Boolean) = withTimeout(ms) { while (!done()) delay(20) }

    @Test
    fun pendantSyncDownloadsDecryptedResumesDeletesAndTranscribes() = runBlocking {
        // Needed for the transcription the sync runs after downloading.
        AiStandIn.start()
        val pendant = PendantStandIn.attach(app)
        val recs = listOf(pendant.record(2), pendant.record(3))
        // The first recording's first 20 000 bytes are already here; its resumed download is cut once.
        val sounds = File(app.filesDir, "sounds").apply { mkdirs() }
        File(sounds, recs[0].name + ".tmp").writeBytes(recs[0].data.copyOf(20_000))
        pendant.cutNextDownload = true
        val ble = app.esp32Ble
        // Connects to the first device the scan reports.
        ble.startScan(onFound = { ble.connect(it) })
        connected(ble.state)

        val sync = app.esp32SyncOrchestrator
        sync.startSync()
        // The wait ends only when COMPLETE comes with the message for two of two transcriptions.
        withTimeout(40_000) { sync.state.first { it.phase == Esp32SyncOrchestrator.Phase.COMPLETE && "转写完成 2/2" in it.message } }
        // Ending the sync turns the hotspot off and unbinds the process from its network.
        until(5_000) { !pendant.hotspotOn && cm.boundNetworkForProcess == null }

        for (rec in recs) assertArrayEquals(rec.data, File(sounds, rec.name).readBytes())
        // The rest of the first recording past 20 000 bytes is served twice, in the cut attempt
        // and in the retry. The second recording is served once, whole.
        assertEquals(2L * (recs[0].data.size - 20_000) + recs[1].data.size, pendant.bytesServed.get())
        // Each downloaded recording was deleted from the pendant.
        assertTrue(pendant.files.isEmpty())
        // The downloads went through sockets bound to the hotspot's network.
        assertTrue(shadowOf(pendant.hotspot.network).boundSocketCount() > 0)
        assertTrue("2.0 秒" in app.transcriptRepo.getByFileName(recs[0].name)!!.text!!)
        assertTrue("3.0 秒" in app.transcriptRepo.getByFileName(recs[1].name)!!.text!!)
    }

    @Test
    fun downloadChecksKeyCrcAndResumes() = runBlocking {
        val pendant = PendantStandIn.attach(app)
        val rec = pendant.record(1)
        // The pendant holds this key, and the first download below uses a different one.
        val key = Crypto.randomKeyB64().also { pendant.httpKey = it }
        pendant.hotspotOn = true
        val sm = SyncManager()
        val dir = File(app.filesDir, "sounds").apply { mkdirs() }
        val out = File(dir, rec.name)
        val tmp = File(dir, rec.name + ".tmp")

        // A wrong key gives null from downloadFile rather than an exception.
        assertNull(sm.downloadFile(rec.name, aesKeyB64 = Crypto.randomKeyB64(), outputDir = dir))
        pendant.spoilNextCrc = true
        assertNull(sm.downloadFile(rec.name, aesKeyB64 = key, outputDir = dir))
        // A failed CRC leaves no output file.
        assertFalse(out.exists())

        // A resumed download fetches only the rest and completes the file.
        tmp.writeBytes(rec.data.copyOf(1_000))
        val served = pendant.bytesServed.get()
        assertArrayEquals(rec.data, sm.downloadFile(rec.name, aesKeyB64 = key, outputDir = dir, resumeOffset = 1_000)!!.readBytes())
        // Only the bytes past the offset were served.
        assertEquals(rec.data.size - 1_000L, pendant.bytesServed.get() - served)

        // A resumed part with a bad CRC is dropped and the file fetched whole.
        out.delete()
        tmp.writeBytes(rec.data.copyOf(1_000))
        pendant.spoilNextCrc = true
        assertArrayEquals(rec.data, sm.downloadFile(rec.name, aesKeyB64 = key, outputDir = dir, resumeOffset = 1_000)!!.readBytes())
        // The partial file is removed once the whole file has replaced it.
        assertFalse(tmp.exists())

        // A resume offset with no partial file here fetches and keeps the whole file.
        out.delete()
        // With no .tmp file, the offset is ignored and the whole file is kept.
        assertArrayEquals(rec.data, sm.downloadFile(rec.name, aesKeyB64 = key, outputDir = dir, resumeOffset = 1_000)!!.readBytes())
    }

    @Test
    fun pendantSyncStoresOnlyAnAcknowledgedKey() = runBlocking {
        app.deviceRepo.setHttpAesKey("")  // no key kept from an earlier sync
        val pendant = PendantStandIn.attach(app)
        pendant.record(1)
        pendant.loseNextKey = true
        val ble = app.esp32Ble
        ble.startScan(onFound = { ble.connect(it) })
        connected(ble.state)
        val sync = app.esp32SyncOrchestrator
        sync.startSync()
        withTimeout(15_000) { sync.state.first { it.phase == Esp32SyncOrchestrator.Phase.WIFI_CONNECT } }
        sync.cancel()
        // The lost key is not kept, so the next sync sends one again.
        sync.startSync()
        // The test passes only if the second sync sends a key again.
        until(10_000) { pendant.httpKey != null }
        sync.cancel()
    }

    @Test
    fun pendantSyncCancelledAndRestartedRunsTheNewSyncToTheEnd() = runBlocking {
        AiStandIn.start()
        val pendant = PendantStandIn.attach(app)
        pendant.record(1)
        val ble = app.esp32Ble
        ble.startScan(onFound = { ble.connect(it) })
        connected(ble.state)
        val sync = app.esp32SyncOrchestrator
        // A baseline count of registered network callbacks, used to see when the Wi-Fi join
        // registers its request.
        val callbacks = shadowOf(cm).networkCallbacks.size
        sync.startSync()
        withTimeout(15_000) { sync.state.first { it.phase == Esp32SyncOrchestrator.Phase.WIFI_CONNECT } }
        // The first sync waits in its Wi-Fi join, which the hotspot answers only when the second sync turns it on.
        pendant.hotspotOn = false
        // A new callback means the first sync's Wi-Fi join is now waiting for the network.
        until(10_000) { shadowOf(cm).networkCallbacks.size > callbacks }
        delay(200)
        sync.cancel()
        sync.startSync()
        // The hotspot turning on and later off shows that the second sync ran past the join to its
        // end.
        until(10_000) { pendant.hotspotOn }
        until(40_000) { !pendant.hotspotOn }
        // Every recording was downloaded and then deleted from the pendant.
        assertTrue(pendant.files.isEmpty())
    }

    /** The glasses, linked over BLE, after taking [n] photos. */
    private suspend fun glassesWithPhotos(n: Int) = GlassesStandIn.attach(app).also { glasses ->
        val ble = app.glassBle
        ble.startScan(onFound = { ble.connect(it) })
        connected(ble.state)
        repeat(n) { ble.sendFrame(buildTakePhoto()) }
        until(5_000) { glasses.photos.size == n }
    }

    @Test
    fun glassesSyncDownloadsAndDeletes() = runBlocking {
        val glasses = glassesWithPhotos(2)
        val photos = glasses.photos.toList()

        val sync = app.glassSyncOrchestrator
        sync.startSync()
        withTimeout(40_000) { sync.state.first { it.phase == GlassSyncOrchestrator.Phase.COMPLETE } }
        until(5_000) { !glasses.hotspotOn && cm.boundNetworkForProcess == null }

        assertEquals(2, sync.state.value.downloaded)
        // Photos are saved under glasses/photos with the names they had on the glasses.
        for (p in photos) assertArrayEquals(p.data, File(app.filesDir, "glasses/photos/${p.name}").readBytes())
        assertTrue(glasses.photos.isEmpty())
    }

    @Test
    fun glassesSyncCancelledWhileDownloadingEndsIdle() = runBlocking {
        glassesWithPhotos(6)

        val sync = app.glassSyncOrchestrator
        sync.startSync()
        // Six photos keep the sync in DOWNLOADING long enough to cancel it midway.
        withTimeout(40_000) { sync.state.first { it.phase == GlassSyncOrchestrator.Phase.DOWNLOADING && it.totalFiles == 6 } }
        sync.cancel()
        // Gives the cancelled sync time to wind down before its phase is read.
        delay(3_000)
        assertEquals(GlassSyncOrchestrator.Phase.IDLE, sync.state.value.phase)
    }

    @Test
    fun glassesPhotoDownloadWithAnErrorStatusSavesNothing() = runBlocking {
        val glasses = GlassesStandIn.attach(app).apply { hotspotOn = true }
        val server = MockWebServer().apply {
            dispatcher = object : Dispatcher() {
                // Only the file list is served; every photo request gets a 404 with an HTML body.
                override fun dispatch(request: RecordedRequest) =
                    if (request.path == "/app/getfilelist") MockResponse().setBody("""{"files":["IMG_0001.jpg"]}""")
                    else MockResponse().setResponseCode(404).setBody("<html>Not Found</html>")
            }
            start()
        }
        // Points the glasses' HTTP requests at the mock server.
        System.setProperty("ixvono.glass.host", "127.0.0.1:${server.port}")
        val ble = app.glassBle
        ble.startScan(onFound = { ble.connect(it) })
        connected(ble.state)
        val photos = app.glassPhotoService
        // The 404 body is not saved as a photo: the result is null and the progress state is
        // ERROR.
        assertNull(photos.captureAndDownload(glasses.hotspot.ssid, "12345678"))
        assertEquals(GlassPhotoService.State.ERROR, photos.progress.value.state)
        server.shutdown()
    }

    @Test
    fun wifiJoinsKeepOneNetworkRequest() = runBlocking {
        val glasses = GlassesStandIn.attach(app).apply { hotspotOn = true }
        val callbacks = shadowOf(cm).networkCallbacks.size
        val wifi = app.wifiConnector
        assertTrue(wifi.connectToDevice(glasses.hotspot.ssid, "12345678"))
        assertTrue(wifi.connectGlassesWifi(glasses.hotspot.ssid, "12345678"))
        assertTrue(wifi.connectGlassesWifi(glasses.hotspot.ssid, null))
        // Three joins, one of them without a password, add only one network callback in all.
        assertEquals(callbacks + 1, shadowOf(cm).networkCallbacks.size)
    }
}
