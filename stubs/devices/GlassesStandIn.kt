package com.ixvono.device.stubs

import android.content.Context
import com.ixvono.device.device.glass.GlassBleUuids
import com.ixvono.device.device.glass.GlassOpusDecoder
import com.ixvono.device.protocol.glass.Ac55Frame
import com.ixvono.device.protocol.glass.Ac55FrameParser
import io.github.jaredmdobson.concentus.OpusApplication
import io.github.jaredmdobson.concentus.OpusEncoder
import java.awt.Color
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList
import javax.imageio.ImageIO
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer
import org.json.JSONArray
import org.json.JSONObject

/**
 * A plain stand-in for the smart glasses over BLE, not the device. It reads the app's AC55 frames
 * and answers from its own state: battery, clock, hotspot switch, the photos it has taken (0x22),
 * their count (0x40/0x51 → 0x42) and a BLE photo transfer (0x36, then RAW pieces and a 0x40 end
 * once the app listens on RAW). [pressWakeButton] plays the button: 0x97, Opus audio in 0x46, 0x99.
 * Its hotspot (0x63 on/off, see [Hotspot]) serves the photos: /app/getfilelist as {info:[{files:[{name}]}]},
 * each file at /DCIM/100HUNTI/<name>, /app/deletefile?file=<name>, and / as a page to keep the link up.
 */
class GlassesStandIn(context: Context) : BleStandIn(
    context, "M89-S0001", "C0:00:00:00:89:01", GlassBleUuids.SERVICE, GlassBleUuids.RX, listOf(GlassBleUuids.TX, GlassBleUuids.RAW),
) {
    @Volatile var battery = 80
    @Volatile var charging = false
    /** Year, month, day, hour, minute, second as the app last set them (0x59). */
    @Volatile var clock: List<Int>? = null
    @Volatile var hotspotOn = false
    class Photo(val name: String, val data: ByteArray)
    val photos = CopyOnWriteArrayList<Photo>()
    val hotspot = Hotspot(context, "DH-TwI-591188", "C0:00:00:00:89:02", { hotspotOn }, ::serve)

    private val parser = Ac55FrameParser()
    private var photoRequested = false
    private var shots = 0

    override fun onWrite(bytes: ByteArray) {
        for (f in parser.feed(bytes)) if (f.checksumOk) when (f.cmd) {
            0x17 -> send(0x17, byteArrayOf((0x30 + battery / 10).toByte(), (0x30 + battery % 10).toByte(), if (charging) 1 else 0))
            0x22 -> photos += Photo("IMG_%04d.jpg".format(++shots), snapshot())
            0x36 -> photoRequested = true
            0x40 -> if (f.payload.firstOrNull() == 0x51.toByte()) send(0x42, byteArrayOf((photos.size shr 8).toByte(), photos.size.toByte()))
            0x59 -> clock = f.payload.map { it.toInt() and 0xFF }.let { listOf(it[0] * 256 + it[1]) + it.drop(2) }
            0x63 -> hotspotOn = f.payload.firstOrNull() != 0.toByte()
        }
    }

    override fun onSubscribed(uuid: UUID) {
        if (uuid != GlassBleUuids.RAW || !photoRequested) return
        photoRequested = false
        // The app starts listening just after it subscribes to RAW; the end frame waits for the
        // last pieces to be taken.
        pause(300)
        photos.lastOrNull()?.let { notify(GlassBleUuids.RAW, it.data, paceMs = 5) }
        pause(300)
        send(0x40, ByteArray(0))
    }

    /** Presses the wake button and speaks [pcm] (16 kHz mono) in 20 ms Opus packets, paced in real time. */
    fun pressWakeButton(pcm: ShortArray) = later {
        send(0x97, ByteArray(0))
        val encoder = OpusEncoder(16_000, 1, OpusApplication.OPUS_APPLICATION_VOIP)
        // 16 kbit/s constant rate makes every 20 ms packet the 40 bytes the app's decoder cuts at.
        encoder.setBitrate(16_000)
        encoder.setUseVBR(false)
        val packet = ByteArray(GlassOpusDecoder.OPUS_PACKET_SIZE)
        for (off in 0..pcm.size - FRAME step FRAME) {
            val n = encoder.encode(pcm, off, FRAME, packet, 0, packet.size)
            send(0x46, packet.copyOf(n))
            pause(20)
        }
        send(0x99, ByteArray(0))
    }

    private fun send(cmd: Int, payload: ByteArray) =
        notify(GlassBleUuids.TX, Ac55Frame.build(cmd, payload).also { it[0] = Ac55Frame.SOP1_RECV })

    /** A small JPEG, a different shade for each photo. */
    private fun snapshot(): ByteArray {
        val image = BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB)
        image.createGraphics().apply { color = Color(40 * shots % 256, 120, 200); fillRect(0, 0, 64, 48); dispose() }
        return ByteArrayOutputStream().also { ImageIO.write(image, "jpg", it) }.toByteArray()
    }

    private fun serve(req: RecordedRequest): MockResponse {
        val url = req.requestUrl!!
        val path = url.encodedPath
        val photo = photos.find { it.name == url.queryParameter("file") ?: path.removePrefix(MEDIA) }
        return when {
            path == "/" -> MockResponse().setBody("<html><body>${photos.size} files</body></html>")
            path == "/app/getfilelist" -> MockResponse().setBody(JSONObject().put("info", JSONArray().put(JSONObject()
                .put("files", JSONArray(photos.map { JSONObject().put("name", it.name).put("size", it.data.size) })))).toString())
            photo == null -> MockResponse().setResponseCode(404)
            path == "/app/deletefile" -> MockResponse().setBody(JSONObject().put("result", if (photos.remove(photo)) 0 else 1).toString())
            path.startsWith(MEDIA) -> MockResponse().setBody(Buffer().write(photo.data))
            else -> MockResponse().setResponseCode(404)
        }
    }

    companion object {
        private const val FRAME = 320
        private const val MEDIA = "/DCIM/100HUNTI/"

        /** Puts the glasses within reach of the app's scans and points HostSettings' glasses address at its hotspot. */
        fun attach(context: Context) = GlassesStandIn(context).also {
            System.setProperty("ixvono.glass.host", "127.0.0.1:${it.hotspot.port}")
        }
    }
}
