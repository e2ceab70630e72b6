/*
 * Runs GlassRealtimeClient against AiStandIn as the realtime server. Each test opens a session
 * with preconnect, waits for ready, sends text or PCM audio and then waits for the callbacks. The
 * callbacks only append to events, which the tests read in order. Because the callbacks are posted
 * to the main looper, the wait helper idles it. Reply text deltas are gathered per client and
 * written as one ai: entry when the response is done.
 */
package com.ixvono.device.service

import android.os.Looper
import com.ixvono.device.stubs.AiStandIn
import java.util.concurrent.atomic.AtomicInteger
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAudioTrack

@RunWith(RobolectricTestRunner::class)
class GlassRealtimeClientTest {
    private lateinit var standIn: AiStandIn
    private val events = mutableListOf<String>()

    @Before fun setUp() { standIn = AiStandIn.start() }
    @After fun tearDown() = standIn.stop()

    /** Callbacks are posted to the main looper, so it is run while waiting. */
    private fun until(what: String, cond: () -> Boolean) {
        // A 20 s limit; the failure message lists the events seen so far.
        val end = System.currentTimeMillis() + 20_000
        while (!cond()) {
            shadowOf(Looper.getMainLooper()).idle()
            check(System.currentTimeMillis() < end) { "timed out waiting for $what; events: $events" }
            Thread.sleep(20)
        }
    }

    private fun client(serverVad: Boolean) = GlassRealtimeClient("test-key", "instructions", serverVad = serverVad).apply {
        val reply = StringBuilder()
        onAiTextDelta = { reply.append(it) }
        onUserTranscript = { events += "user:$it" }
        onSpeechStarted = { events += "started" }
        onSpeechStopped = { events += "stopped" }
        onResponseDone = { events += "ai:$reply" }
        onError = { events += "error:$it" }
        onOverdue = { events += "overdue" }
    }

    /**
     * 16-bit little-endian samples, 24 per ms: 100 ms is 2 400 samples in 4 800 bytes, alternating
     * +amplitude and -amplitude.
     */
    private fun pcm(ms: Int, amplitude: Int) = ByteArray(ms * 48).also {
        for (i in 0 until ms * 24) {
            val v = if (i % 2 == 0) amplitude else -amplitude
            // Low byte first, then the high byte from the sign-extending shift.
            it[2 * i] = v.toByte(); it[2 * i + 1] = (v shr 8).toByte()
        }
    }

    @Test fun textTurnStreamsReplyThenDone() {
        val c = client(serverVad = false)
        c.preconnect()
        until("session") { c.ready }
        c.sendTextInput("今天几号")
        until("response.done") { events.any { it.startsWith("ai:") } }
        // A text turn produces no speech or user-transcript events, only the reply.
        assertEquals(listOf("ai:这是第 1 句，你说：今天几号"), events)
        c.disconnect()
    }

    @Test fun replyAudioPlaysAfterADisconnectAndAPreconnect() {
        val played = AtomicInteger()
        // Counts every byte written to any AudioTrack.
        val listener = ShadowAudioTrack.OnAudioDataWrittenListener { _, bytes, _ -> played.addAndGet(bytes.size) }
        // The listener is registered globally, so the finally block must remove it for later
        // tests.
        ShadowAudioTrack.addAudioDataListener(listener)
        try {
            val c = client(serverVad = false)
            c.preconnect()
            until("session") { c.ready }
            c.disconnect()
            // Gives the first session time to close before the next preconnect.
            Thread.sleep(500)
            c.preconnect()
            until("second session") { c.ready }
            c.sendTextInput("今天几号")
            until("response.done") { events.any { it.startsWith("ai:") } }
            // Reply audio from the second session, opened after the disconnect, reached the track.
            assertTrue("${played.get()} bytes", played.get() > 24000)
            c.disconnect()
        } finally {
            ShadowAudioTrack.removeAudioDataListener(listener)
        }
    }

    @Test fun voiceTurnFollowsServerVad() {
        val c = client(serverVad = true)
        c.preconnect()
        until("session") { c.ready }
        // Ten 100 ms chunks of loud audio make one second of speech. The 36 silent chunks below
        // add 3 600 ms, just past the 3 500 ms.
        for (i in 0 until 10) c.sendAudio(pcm(100, 4000))
        // The client asks for 3500 ms of silence before the turn ends.
        for (i in 0 until 36) c.sendAudio(pcm(100, 0))
        until("response.done") { events.any { it.startsWith("ai:") } }
        assertEquals("started", events[0])
        assertEquals("stopped", events[1])
        assertTrue(events[2], events[2].startsWith("user:一段 1.0 秒的语音"))
        assertTrue(events[3].startsWith("ai:这是第 1 句"))
        c.disconnect()
    }

    @Test fun arrearsErrorGoesToOnOverdue() {
        standIn.overdue = true
        val c = client(serverVad = true)
        c.preconnect()
        until("overdue") { "overdue" in events }
        // An arrears error goes only to onOverdue, not to onError.
        assertNull(events.firstOrNull { it.startsWith("error:") })
        c.disconnect()
    }

    @Test fun isOverdueErrorMatchesArrearsWording() {
        assertTrue(GlassRealtimeClient.isOverdueError("Access denied, account is not in good standing"))
        assertTrue(GlassRealtimeClient.isOverdueError("{\"code\":\"Arrearage\"}"))
        assertTrue(GlassRealtimeClient.isOverdueError("账户欠费"))
        assertFalse(GlassRealtimeClient.isOverdueError("Invalid API key"))
        // Null and blank text never count as arrears.
        assertFalse(GlassRealtimeClient.isOverdueError(null))
        assertFalse(GlassRealtimeClient.isOverdueError(" "))
    }
}
