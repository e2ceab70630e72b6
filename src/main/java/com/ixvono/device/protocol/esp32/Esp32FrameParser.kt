/*
 * Reassembles frames from arbitrary byte fragments. feed appends to one per-instance buffer, then
 * repeatedly finds the AA BB header, checks length, tail byte and checksum, and emits each good
 * payload as a UTF-8 string while consuming its bytes. Incomplete frames stay buffered across
 * calls, and reset discards them.
 */
package com.ixvono.device.protocol.esp32

/**
 * 流式接收帧解析器。
 *
 * 多个帧可能被切成任意碎片，本解析器内部维护缓冲区，每次 [feed]
 * 完一段字节后返回零到多个完整的 JSON 字符串。半包留在缓冲里，等下次
 * 拼齐；长度超限或尾字节不对时跳 2 字节继续找下一个 0xAA 0xBB，
 * 校验错则丢弃整帧。
 *
 * 单帧开销 6 字节：`AA BB L_lo L_hi <JSON> CHK CC`，JSON 上限
 * [Esp32Frame.MAX_PAYLOAD]，缓冲上限 [Esp32Frame.MAX_BUFFER]。
 */
public class Esp32FrameParser {

    private var buf = ByteArray(4096)
    /**
     * Count of valid bytes at the front of buf; bytes beyond it are stale.
     */
    private var len = 0

    public fun reset() { len = 0 }

    /** 喂入新到达的字节，返回所有可解码的 JSON 字符串。 */
    public fun feed(input: ByteArray): List<String> {
        append(input)
        val out = mutableListOf<String>()

        while (len >= Esp32Frame.OVERHEAD) {
            val start = indexOfHeader()
            if (start < 0) {
                len = 0
                break
            }
            if (start > 0) dropFront(start)
            if (len < Esp32Frame.OVERHEAD) break

            // Little-endian length, e.g. bytes 0x20 0x02 give 0x0220 = 544, the largest accepted.
            val jsonLen = (buf[2].toInt() and 0xFF) or ((buf[3].toInt() and 0xFF) shl 8)
            // Skipping only the two header bytes lets a genuine header inside the rejected region
            // still be found.
            if (jsonLen > Esp32Frame.MAX_PAYLOAD) {
                dropFront(2)
                continue
            }

            val total = Esp32Frame.OVERHEAD + jsonLen
            if (len < total) break // 半包

            // Layout example: jsonLen 10 puts CHK at index 14 and CC at 15, the last of 16 bytes.
            val tailIdx = 4 + jsonLen + 1
            if (buf[tailIdx] != Esp32Frame.TAIL) {
                dropFront(2)
                continue
            }

            val chk = run {
                var sum = 0
                for (i in 0 until jsonLen) {
                    sum = (sum + (buf[4 + i].toInt() and 0xFF)) and 0xFF
                }
                sum
            }
            val rxChk = buf[tailIdx - 1].toInt() and 0xFF
            // A checksum mismatch drops the whole frame, unlike length or tail errors.
            if (chk != rxChk) {
                dropFront(total)
                continue
            }

            out.add(String(buf, 4, jsonLen, Charsets.UTF_8))
            dropFront(total)
        }
        return out
    }

    private fun append(input: ByteArray) {
        // Exceeding MAX_BUFFER discards every buffered byte, including a partial frame, before
        // appending.
        if (len + input.size > Esp32Frame.MAX_BUFFER) {
            len = 0
        }
        val needed = len + input.size
        if (needed > buf.size) {
            var newCap = buf.size
            while (newCap < needed) newCap *= 2
            // Capacity doubles from 4096 and is capped at MAX_BUFFER, e.g. needing 5000 bytes
            // grows it to 8192.
            buf = buf.copyOf(minOf(newCap, Esp32Frame.MAX_BUFFER))
        }
        input.copyInto(buf, destinationOffset = len)
        len += input.size
    }

    private fun indexOfHeader(): Int {
        var i = 0
        while (i < len - 1) {
            if (buf[i] == Esp32Frame.HEADER_0 && buf[i + 1] == Esp32Frame.HEADER_1) return i
            i++
        }
        return -1
    }

    private fun dropFront(n: Int) {
        if (n >= len) {
            len = 0
            return
        }
        buf.copyInto(buf, destinationOffset = 0, startIndex = n, endIndex = len)
        len -= n
    }
}
