/*
 * Drives the voice features end to end under Robolectric: recording a spoken message, reading a
 * reply aloud, the realtime voice turn, and the recorder, player, recognition and text-to-speech
 * services on their own. PhoneAudio.feed supplies the microphone input before recording starts.
 * takeSpeaker returns and empties what reached the speaker, so tests call it once to discard
 * earlier audio before measuring. Waits poll the screen or the logs list while idling the main
 * looper. Each test instance starts its own StandIns, which stop() shuts down.
 */
package com.ixvono.device.conversation

import android.media.AudioTrack
import android.os.Looper
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.performClick
import com.ixvono.device.AppDriver
import com.ixvono.device.IxvonoApp
import com.ixvono.device.service.AsrService
import com.ixvono.device.service.AudioPlayer
import com.ixvono.device.service.AudioRecorder
import com.ixvono.device.service.GlassTtsPlayer
import com.ixvono.device.service.TtsService
import com.ixvono.device.stubs.PhoneAudio
import com.ixvono.device.stubs.StandIns
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.concurrent.thread
import kotlin.math.sin
import kotlinx.coroutines.runBlocking
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class VoiceTest {
    @get:Rule
    val rule = createEmptyComposeRule()
    private val standIns = StandIns.start()
    private val app = AppDriver(rule)

    @After
    fun stop() = standIns.stop()

    /** [ms] of a 440 Hz tone as 16 kHz PCM16. */
    private fun tone(ms: Int) = ByteBuffer.allocate(ms * 32).order(ByteOrder.LITTLE_ENDIAN).apply {
        // Each millisecond is 16 samples of two little-endian bytes, hence ms * 32 bytes;
        // tone(1000) gives 16000 samples, or 32000 bytes, at amplitude 8000.
        for (i in 0 until ms * 16) putShort((8000 * sin(2 * Math.PI * 440 * i / 16000)).toInt().toShort())
    }.array()

    /**
     * Tests clear it before a new phase so that an earlier mark cannot satisfy a later untilLog.
     */
    private val logs = mutableListOf<String>()

    /** A read-aloud player straight on the AI stand-in; its logs (and the test's "done" marks) go to [logs]. */
    private fun tts() = GlassTtsPlayer("k").apply { onLog = { logs += it } }

    /**
     * Polls every 20 ms, idling the main looper so that posted log callbacks run; after 20 s the
     * check fails and prints all logs so far.
     */
    private fun untilLog(prefix: String) {
        val end = System.currentTimeMillis() + 20_000
        while (logs.none { it.startsWith(prefix) }) {
            shadowOf(Looper.getMainLooper()).idle()
            check(System.currentTimeMillis() < end) { "no log $prefix: $logs" }
            Thread.sleep(20)
        }
    }

    private fun assertShows(text: String, ms: Long = 20_000) = assertTrue("not on screen: $text; ${app.screen()}", app.waitFor(text, ms))

    @Test
    fun recordedSpeechBecomesMessageAndReply() {
        PhoneAudio.feed(tone(1000), 16000)
        app.launch().login()
        app.step("tapdesc 录音")
        assertTrue("<停止录音>" in app.screen())
        // One second of sound, then the recorder stops itself after 3 s of silence.
        assertShows("这是第 1 句，你说：一段 ", 40_000)
        val heard = app.screen().first { it.startsWith("一段 ") }
        // The length has one digit on each side of the dot, and the loudness is a negative whole
        // number.
        assertTrue(heard, Regex("一段 \\d\\.\\d 秒的语音，平均响度 -\\d+ dBFS。").matches(heard))
        assertTrue("这是第 1 句，你说：$heard" in app.screen())
    }

    @Test
    fun readAloudPlaysTheLastReplyAndStops() {
        app.launch().login()
        app.steps("type 1 请记下", "tapdesc 发送")
        assertShows("这是第 1 句，你说：请记下")
        app.settle(1000)
        // Drops earlier speaker audio so the next take holds only the read-aloud reply.
        PhoneAudio.takeSpeaker()
        app.step("tap 朗读回复")
        // The button label coming back means playback has ended.
        assertShows("朗读回复")
        val (pcm, rate) = PhoneAudio.takeSpeaker()
        assertEquals(24000, rate)
        assertTrue("${pcm.size} bytes", pcm.size > rate)
        // Stopped at once: nothing more reaches the speaker.
        rule.onNode(hasText("朗读回复")).performClick()
        rule.onNode(hasText("停止朗读")).performClick()
        // Discards whatever played between the two clicks; after 2 s of settling, nothing more may
        // have arrived.
        PhoneAudio.takeSpeaker()
        app.settle(2000)
        assertTrue("朗读回复" in app.screen())
        assertEquals(0, PhoneAudio.takeSpeaker().first.size)
    }

    @Test
    fun readAloudClosesItsSocketAndANewOneHearsNothingOfTheOld() {
        standIns.ai.thinkMs = 1000
        val tts = tts()
        PhoneAudio.takeSpeaker()
        tts.speak("第二段要读的话") { logs += "done" }
        untilLog("done")
        // Waiting for Closed as well means the first run is fully over before its byte count
        // becomes the reference.
        untilLog("Closed")
        val alone = PhoneAudio.takeSpeaker().first.size
        // Stopped by a new text while its reply is still on the way: only the new text is heard.
        logs.clear()
        tts.speak("一")
        untilLog("Sent text")
        tts.speak("第二段要读的话") { logs += "done" }
        untilLog("done")
        // The total equals the lone run's count, so none of the short text's audio reached the
        // speaker.
        assertEquals(alone, PhoneAudio.takeSpeaker().first.size)
    }

    @Test
    fun readAloudStartedAsTheLastOneEndsIsNotCutOff() {
        standIns.ai.thinkMs = 1000
        val tts = tts()
        tts.speak("一")
        // Its drain is in its last 300 ms now.
        untilLog("Audio complete")
        PhoneAudio.takeSpeaker()
        tts.speak("第二段要读的话") { logs += "done" }
        untilLog("done")
        assertTrue(PhoneAudio.takeSpeaker().first.size > 24000)
    }

    @Test
    fun ttsChatIsNotEndedByTheLastOnesLateClose() {
        val closes = CopyOnWriteArrayList<Int>()
        val server = MockWebServer().apply {
            // One upgrade is queued per chat call; each server listener answers a client close
            // with the same code and records it.
            repeat(2) { enqueue(MockResponse().withWebSocketUpgrade(object : WebSocketListener() {
                override fun onClosing(webSocket: WebSocket, code: Int, reason: String) { webSocket.close(code, null); closes += code }
            })) }
        }
        val url = server.url("/api/tts").toString().replaceFirst("http", "ws")
        val tts = TtsService()
        val oldDone = AtomicBoolean()
        tts.chat(url, onDone = { oldDone.set(true) })
        server.takeRequest()
        tts.chat(url)
        server.takeRequest()
        // Waits for the server to see the first socket close, then 500 ms more for that late close
        // to reach the client.
        while (closes.isEmpty()) Thread.sleep(20)
        Thread.sleep(500)
        assertFalse(oldDone.get())
        assertEquals(TtsService.State.CONNECTING, tts.state)
        tts.stop()
        server.shutdown()
    }

    @Test
    fun audioPlayerStoppedWhileDrainingReleasesItsTrack() {
        val player = AudioPlayer()
        // The track field is private, so it is read by reflection once the prebuffer has been
        // filled.
        player.feedPcm(ByteArray(AudioPlayer.PREBUFFER_BYTES))
        val track = AudioPlayer::class.java.getDeclaredField("track").apply { isAccessible = true }.get(player) as AudioTrack
        // stop lands 100 ms into the drain that finish started; a released AudioTrack reports
        // STATE_UNINITIALIZED.
        player.finish()
        Thread.sleep(100)
        player.stop()
        Thread.sleep(500)
        assertEquals(AudioTrack.STATE_UNINITIALIZED, track.state)
    }

    @Test
    fun realtimeTurnGoesListeningThinkingSpeakingAndStops() {
        PhoneAudio.feed(tone(1000), 16000)
        standIns.ai.thinkMs = 1000
        app.launch().login()
        PhoneAudio.takeSpeaker()
        rule.onNode(hasText("实时语音")).performClick()
        val banners = mutableListOf<String>()
        val end = System.currentTimeMillis() + 40_000
        while (System.currentTimeMillis() < end) {
            val screen = app.screen()
            // A banner is a line ending in 中…; it is recorded only when it differs from the last
            // one, so the list holds each phase once.
            screen.firstOrNull { it.endsWith("中…") }?.let { if (it != banners.lastOrNull()) banners += it }
            // The loop ends once the 实时语音 button is back after at least one banner, or after 40 s.
            if ("实时语音" in screen && banners.isNotEmpty()) break
            app.settle(20)
        }
        assertEquals(listOf("连接中…", "聆听中…", "思考中…", "回答中…"), banners)
        assertShows("这是第 1 句，你说：一段 1.0 秒的语音")
        assertTrue(PhoneAudio.takeSpeaker().first.size > 24000)
        // The toggle stops a turn under way.
        app.step("tap 实时语音")
        assertShows("聆听中…")
        app.step("tap 结束语音")
        assertTrue(app.screen().none { it.endsWith("中…") || it == "结束语音" })
    }

    @Test
    fun recorderStopsAfterSilenceAndWritesWav() {
        val sound = tone(300)
        PhoneAudio.feed(sound, 16000)
        val recorder = AudioRecorder(RuntimeEnvironment.getApplication())
        var silence = false
        // start suspends until the recorder stops itself, so it runs on its own thread while this
        // one keeps idling the main looper.
        val t = thread { runBlocking { recorder.start(onSilence = { silence = true }, silenceThresholdMs = 500) } }
        while (t.isAlive) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(5) }
        assertTrue(silence)
        val wav = runBlocking { recorder.stop() }!!.readBytes()
        val h = ByteBuffer.wrap(wav).order(ByteOrder.LITTLE_ENDIAN)
        assertEquals("RIFF", String(wav, 0, 4)); assertEquals(wav.size - 8, h.getInt(4))
        assertEquals("WAVEfmt ", String(wav, 8, 8)); assertEquals(16, h.getInt(16))
        assertEquals(1, h.getShort(20).toInt()); assertEquals(1, h.getShort(22).toInt())
        // Byte rate 32000 = 16000 samples × 1 channel × 2 bytes; the block align of 2 and the 16
        // bits follow from mono PCM16.
        assertEquals(16000, h.getInt(24)); assertEquals(32000, h.getInt(28))
        assertEquals(2, h.getShort(32).toInt()); assertEquals(16, h.getShort(34).toInt())
        assertEquals("data", String(wav, 36, 4)); assertEquals(wav.size - 44, h.getInt(40))
        assertArrayEquals(sound, wav.copyOfRange(44, 44 + sound.size))
        // 0.3 s of sound and the 0.5 s of silence that stopped it
        assertTrue("${wav.size - 44} bytes", (wav.size - 44 - sound.size) / 32 in 400..800)
    }

    @Test
    fun asrCutsLongAudioAtItsSilence() {
        // 2 × 120 s of sound with 1 s of silence between: too much for one request, so it goes in two.
        val part = tone(120_000)
        val wav = File.createTempFile("long", ".wav").apply { writeBytes(PhoneAudio.wav(part + ByteArray(32000) + part, 16000)) }
        val lines = runBlocking { AsrService().transcribe(wav, "k") }.lines()
        assertEquals(2, lines.size)
        // Each part is 120 s of tone plus 0.5 s of the gap, so the cut falls midway through the
        // silence.
        lines.forEach { assertTrue(it, it.startsWith("一段 120.5 秒的语音")) }
    }

    @Test
    fun readAloudUsesTheStoredKey() {
        // The key is stored before launch, so the first read-aloud can find it.
        runBlocking { (RuntimeEnvironment.getApplication() as IxvonoApp).deviceRepo.setQwenApiKey("sk-device") }
        app.launch().login()
        app.steps("type 1 请记下", "tapdesc 发送")
        assertShows("这是第 1 句，你说：请记下")
        app.steps("tap 朗读回复", "wait 1000")
        assertEquals(setOf("Bearer sk-device"), standIns.ai.keys)
    }
}
