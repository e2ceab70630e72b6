/*
 * Tests how the glasses' AC55 frames are built and parsed, and how reply payloads are decoded.
 * Built frames are compared byte for byte, either with literal bytes or with Ac55Frame.build and
 * the expected payload, so each builder is checked through the one framing routine. The parser
 * keeps partial input between feed calls, so the tests feed it in small chunks.
 */
package com.ixvono.device.protocol

import com.ixvono.device.protocol.glass.Ac55Frame
import com.ixvono.device.protocol.glass.Ac55FrameParser
import com.ixvono.device.protocol.glass.BatteryInfo
import com.ixvono.device.protocol.glass.buildActionSync
import com.ixvono.device.protocol.glass.buildSetRecordDuration
import com.ixvono.device.protocol.glass.buildSetTime
import com.ixvono.device.protocol.glass.decodeBattery
import com.ixvono.device.protocol.glass.decodeFileCount
import com.ixvono.device.protocol.glass.decodeWifiSsid
import java.util.TimeZone
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

/** The glasses' AC55 frames: building, parsing and the reply decoders. */
class GlassesProtocolTest {
    /**
     * Each Int keeps only its low 8 bits, so values such as 0xAB can be written without casts.
     */
    private fun bytes(vararg b: Int) = ByteArray(b.size) { b[it].toByte() }

    @Test
    fun framesCarryABigEndianLengthAndAWrappingChecksum() {
        // Only the parameter's low byte goes out; 0x17 + 0x32 = 0x49.
        assertArrayEquals(bytes(0xAB, 0x55, 0x00, 0x03, 0x17, 0x32, 0x49), Ac55Frame.buildCmd(0x17, 0x132))
        // LEN counts the command byte, the payload and the checksum: 1 + 300 + 1 = 302 here, and 1
        // + 1 + 1 = 3 in the frame above.
        val big = Ac55Frame.build(0x95, ByteArray(300) { 0xFF.toByte() })
        // LEN 302 = 0x012E; the checksum is (0x95 + 300 * 0xFF) & 0xFF = 0x69.
        assertArrayEquals(bytes(0x01, 0x2E), big.copyOfRange(2, 4))
        // Byte is signed, so the mask is needed for any checksum above 0x7F to compare as an Int.
        assertEquals(0x69, big.last().toInt() and 0xFF)
    }

    @Test
    fun setTimeSendsTheLocalClockInFrameLayout() {
        // 2024-12-31 20:00:05 UTC is 2025-01-01 04:00:05 in Shanghai; the year goes out high byte first.
        assertArrayEquals(
            Ac55Frame.build(0x59, bytes(0x07, 0xE9, 1, 1, 4, 0, 5)),
            buildSetTime(1735675205L, TimeZone.getTimeZone("Asia/Shanghai")),
        )
    }

    @Test
    fun parserJoinsSplitInputFlagsABadChecksumAndTakesTheReplyHeader() {
        // Replies start with AC 55, not AB 55. LEN 5 is cmd + 3 payload bytes + checksum, and the
        // checksum is 0x17 + 0x37 + 0x35 + 0x01 = 0x84.
        val reply = bytes(0xAC, 0x55, 0x00, 0x05, 0x17, 0x37, 0x35, 0x01, 0x84)
        val bad = Ac55Frame.buildCmd(0x45, 3).also { it[it.size - 1]++ }
        // The leading 0x00 is noise that the parser has to skip before the first header.
        val stream = bytes(0x00) + reply + bad + buildActionSync()
        val p = Ac55FrameParser()
        // Three-byte chunks split headers and payloads across feed calls, so the parser must carry
        // partial frames from one call to the next.
        val frames = stream.toList().chunked(3).flatMap { p.feed(it.toByteArray()) }
        // A frame with a wrong checksum is still returned, marked false, and parsing goes on to
        // the frame after it.
        assertEquals(listOf(0x17 to true, 0x45 to false, 0x45 to true), frames.map { it.cmd to it.checksumOk })
        // The payload excludes the header, LEN, the command byte and the checksum.
        assertArrayEquals(bytes(0x37, 0x35, 0x01), frames[0].payload)
    }

    @Test
    fun recordDurationUpTo300SecondsGoesOutWhole() {
        assertArrayEquals(Ac55Frame.build(0x02, bytes(0x01, 0x2C)), buildSetRecordDuration(300))
        // A request for one second goes out as 5, not 1.
        assertArrayEquals(Ac55Frame.build(0x02, bytes(0x00, 0x05)), buildSetRecordDuration(1))
    }

    @Test
    fun parserSkipsAHeaderWithALengthBelowTwo() {
        val p = Ac55FrameParser()
        // LEN 1 cannot hold a command byte and a checksum, so the frame is dropped, and the next
        // feed still yields a good frame.
        assertEquals(emptyList<Int>(), p.feed(bytes(0xAC, 0x55, 0x00, 0x01, 0x00, 0x00)).map { it.cmd })
        assertEquals(listOf(0x45), p.feed(buildActionSync()).map { it.cmd })
    }

    @Test
    fun decodersReadTheReplyPayloads() {
        // The level is two ASCII digits ('7', '5'). A third byte of 0x01 means charging and 0x02
        // means not charging.
        assertEquals(BatteryInfo(75, true), decodeBattery(bytes(0x37, 0x35, 0x01)))
        assertEquals(BatteryInfo(75, false), decodeBattery(bytes(0x37, 0x35, 0x02)))
        // A payload too short for both digits gives level -1.
        assertEquals(-1, decodeBattery(bytes(0x37)).level)
        // Surrounding whitespace and quotes are stripped, and an empty quoted name gives null.
        assertEquals("My AP", decodeWifiSsid(" \"My AP\"\n".toByteArray()))
        assertNull(decodeWifiSsid("\"\"".toByteArray()))
        assertEquals(200, decodeFileCount(bytes(0xC8)))
        // An empty payload counts as zero files.
        assertEquals(0, decodeFileCount(ByteArray(0)))
    }
}
