/*
 * Tests the pendant's BLE frames, which carry UTF-8 JSON between a header and a trailer. Also
 * tested: the parser that rebuilds frames from split notifications, the mapping of JSON replies to
 * Esp32Response types, and the AES-GCM and CRC-32 helpers used for hotspot downloads. Commands are
 * checked by feeding built frames back through Esp32FrameParser, so the builder and the parser
 * must agree on the layout.
 */
package com.ixvono.device.protocol

import com.ixvono.device.protocol.crypto.Crypto
import com.ixvono.device.protocol.esp32.Esp32Action
import com.ixvono.device.protocol.esp32.Esp32Frame
import com.ixvono.device.protocol.esp32.Esp32FrameParser
import com.ixvono.device.protocol.esp32.Esp32Response
import com.ixvono.device.protocol.esp32.Esp32ResponseParser.parse
import com.ixvono.device.protocol.esp32.buildEsp32CommandFrame
import javax.crypto.AEADBadTagException
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec
import kotlinx.serialization.json.JsonPrimitive
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test

/** The pendant's BLE frames and JSON replies, and the crypto of its hotspot downloads. */
class PendantProtocolTest {
    private fun bytes(vararg b: Int) = ByteArray(b.size) { b[it].toByte() }

    /**
     * Layout: AA BB, a two-byte LEN, the UTF-8 payload, the checksum and a CC trailer.
     */
    @Test
    fun frameLayoutLengthChecksumAndLimit() {
        // The checksum adds UTF-8 bytes unsigned and keeps the low 8 bits: 22+C3+A9+22 = 1B0.
        assertArrayEquals(bytes(0xAA, 0xBB, 4, 0, 0x22, 0xC3, 0xA9, 0x22, 0xB0, 0xCC), Esp32Frame.build("\"é\""))
        val long = Esp32Frame.build("a".repeat(300))
        // 300 = 0x012C goes out low byte first, unlike the big-endian LEN of the glasses' frames.
        assertArrayEquals(bytes(0x2C, 0x01), long.copyOfRange(2, 4))
        // The limit counts bytes: 272 two-byte characters fit, one more byte does not.
        assertEquals(550, Esp32Frame.build("é".repeat(272)).size)
        assertThrows(IllegalArgumentException::class.java) { Esp32Frame.build("é".repeat(272) + "x") }
    }

    @Test
    fun commandFramesNameTheirParameterByAction() {
        val p = Esp32FrameParser()
        // Each frame is parsed back to its JSON payload, and single() also checks that exactly one
        // frame came out.
        fun sent(a: Esp32Action, param: String?) = p.feed(buildEsp32CommandFrame(a, param)).single()
        assertEquals("""{"type":"cmd","action":"time_sync","ts":"17"}""", sent(Esp32Action.TIME_SYNC, "17"))
        assertEquals("""{"type":"cmd","action":"set_http_key","key":"k"}""", sent(Esp32Action.SET_HTTP_KEY, "k"))
        // DELETE puts its argument under param, TIME_SYNC under ts and SET_HTTP_KEY under key.
        assertEquals("""{"type":"cmd","action":"delete","param":"a.wav"}""", sent(Esp32Action.DELETE, "a.wav"))
        // A null parameter leaves the key out entirely.
        assertEquals("""{"type":"cmd","action":"wifi_stats"}""", sent(Esp32Action.WIFI_STATS, null))
    }

    @Test
    fun parserJoinsSplitNotificationsAndDropsABadChecksum() {
        val a = """{"type":"ok"}"""
        val b = """{"type":"ip","ip":"10.0.0.2"}"""
        // size - 2 is the checksum byte, just before the CC trailer.
        val bad = Esp32Frame.build("""{"type":"e"}""").also { it[it.size - 2]++ }
        val stream = bytes(1, 2, 3) + Esp32Frame.build(a) + bad + Esp32Frame.build(b)
        val p = Esp32FrameParser()
        // The leading 1, 2, 3 are skipped and the bad frame is dropped rather than returned.
        // Seven-byte chunks split the frames across feeds.
        assertEquals(listOf(a, b), stream.toList().chunked(7).flatMap { p.feed(it.toByteArray()) })
    }

    @Test
    fun shortAndLongTypeNamesGiveTheSameReply() {
        // Each reply reads either its short keys (t, n, s, c, m) or its long ones, and both give
        // the same value.
        assertEquals(Esp32Response.FileList("a.wav", 12), parse("""{"t":"f","n":"a.wav","s":12}"""))
        assertEquals(Esp32Response.FileList("a.wav", 12), parse("""{"type":"file_list","name":"a.wav","size":12}"""))
        assertEquals(Esp32Response.FileListEnd(3), parse("""{"t":"fe","c":3}"""))
        assertEquals(Esp32Response.FileListEnd(3), parse("""{"type":"file_list_end","count":3}"""))
        assertEquals(Esp32Response.CmdError("busy"), parse("""{"t":"e","m":"busy"}"""))
        assertEquals(Esp32Response.CmdError("busy"), parse("""{"type":"error","message":"busy"}"""))
    }

    @Test
    fun repliesTheSyncAndDiagnosticsRead() {
        // A reply without port reads as port 80, and with a pwd it reads as not open.
        assertEquals(
            Esp32Response.ApReady(true, "XK", "secret", "10.0.0.1", 80, false, ""),
            parse("""{"type":"ap","ok":true,"ssid":"XK","pwd":"secret","ip":"10.0.0.1"}"""),
        )
        // This reply, with no ssid or pwd, reads as open, and its port replaces 80.
        val closed = parse("""{"type":"ap","ok":false,"port":8080}""") as Esp32Response.ApReady
        assertEquals(listOf(false, true, 8080), listOf(closed.ready, closed.open, closed.port))
        assertEquals(Esp32Response.SetHttpKeyAck(true), parse("""{"type":"set_http_key","ok":true}"""))
        assertEquals(Esp32Response.SyncStatus(4, 1700000000), parse("""{"type":"sync_status","total":4,"newest":1700000000}"""))
        // WifiStats keeps the raw JSON object, so its fields are read as JsonPrimitive.
        assertEquals(JsonPrimitive(12.5), (parse("""{"type":"wifi_stats","duty_pct":12.5}""") as Esp32Response.WifiStats).raw["duty_pct"])
        // An unknown type keeps its name, and a reply with no type gets "?".
        assertEquals("hello", (parse("""{"type":"hello"}""") as Esp32Response.Unknown).type)
        assertEquals("?", (parse("""{"ok":true}""") as Esp32Response.Unknown).type)
    }

    @Test
    fun decryptsWhatThePeerEncryptedAndRejectsAWrongKeyOrTag() {
        val key = ByteArray(32) { it.toByte() }
        val iv = ByteArray(12) { (it + 1).toByte() }
        val plain = "RIFF recording".toByteArray()
        // The JCE GCM encryption appends the 16-byte tag to the ciphertext, which is the form
        // decryptAesGcm takes.
        val body = Cipher.getInstance("AES/GCM/NoPadding")
            .apply { init(Cipher.ENCRYPT_MODE, SecretKeySpec(key, "AES"), GCMParameterSpec(128, iv)) }
            .doFinal(plain)
        assertArrayEquals(plain, Crypto.decryptAesGcm(body, key, iv))
        // A wrong key and a changed last byte (part of the tag) both fail authentication, and the
        // exception reaches the caller.
        assertThrows(AEADBadTagException::class.java) { Crypto.decryptAesGcm(body, key.copyOf().also { it[0]++ }, iv) }
        assertThrows(AEADBadTagException::class.java) { Crypto.decryptAesGcm(body.copyOf().also { it[it.size - 1]++ }, key, iv) }
    }

    @Test
    fun crc32HexIsTheStandardCrcInEightDigits() {
        // 0xCBF43926 is the standard CRC-32 check value for "123456789".
        assertEquals(0xCBF43926L, Crypto.crc32("123456789".toByteArray()))
        // The hex form is upper case and zero-padded to eight digits, as the leading 0 shows.
        assertEquals("0D0E09B1", Crypto.crc32Hex("r1".toByteArray()))
    }
}
