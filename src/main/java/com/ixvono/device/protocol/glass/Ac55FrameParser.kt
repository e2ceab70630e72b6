/*
 * Reassembles AC55 frames from input that may arrive split across calls, carrying unconsumed bytes
 * in pending between feed calls. Each feed prepends pending and finds a header, which is AB or AC
 * followed by 55. It reads the big-endian LEN and either emits a frame or stops and waits for more
 * data. Bytes before a header are dropped, and frames with a bad checksum are still returned, just
 * flagged. Calling reset discards a partial frame.
 */
package com.ixvono.device.protocol.glass

/**
 * AC55 帧流解析：从分包数据重组帧
 * 帧格式: sOp[2] + sLen[2] + Cmd[1] + Param[...] + CheckSum[1]
 */
class Ac55FrameParser {
    /**
     * This holds the bytes from the last unfinished header onward, or the final lone byte.
     */
    private var pending = ByteArray(0)

    fun reset() {
        pending = ByteArray(0)
    }

    /** 喂入新数据，返回已解析的完整帧列表 */
    fun feed(input: ByteArray): List<Ac55ParsedFrame> {
        // Empty input leaves pending untouched.
        if (input.isEmpty()) return emptyList()
        val data = if (pending.isEmpty()) input else pending + input
        val frames = mutableListOf<Ac55ParsedFrame>()
        var headerIndex = scanHeader(data, 0)
        // The header plus cmd and checksum (six bytes) must be present before LEN is trusted.
        // Anything shorter stays pending.
        while (headerIndex >= 0 && headerIndex <= data.size - Ac55Frame.HEADER_LEN - 2) {
            val len = ((data[headerIndex + 2].toInt() and 0xFF) shl 8) or
                (data[headerIndex + 3].toInt() and 0xFF)
            // For example, LEN 3 gives a total of 7 bytes.
            val total = Ac55Frame.HEADER_LEN + len
            // A LEN below 2 (cmd + checksum) is no frame: that header is skipped for the next one.
            if (len < 2) {
                headerIndex = scanHeader(data, headerIndex + 1)
                continue
            }
            // Breaking here keeps headerIndex, so pending restarts at this header and the frame
            // completes on a later feed.
            if (headerIndex + total > data.size) {
                break
            }
            val cmd = data[headerIndex + Ac55Frame.HEADER_LEN].toInt() and 0xFF
            val paramLen = len - 2
            val param = if (paramLen > 0) {
                data.copyOfRange(
                    headerIndex + Ac55Frame.HEADER_LEN + 1,
                    headerIndex + Ac55Frame.HEADER_LEN + 1 + paramLen
                )
            } else {
                ByteArray(0)
            }
            val checksum = data[headerIndex + total - 1].toInt() and 0xFF
            // A mismatch is reported through checksumOk rather than by dropping the frame.
            val checksumOk = Ac55Frame.checksum(cmd, param) == checksum
            frames += Ac55ParsedFrame(cmd = cmd, payload = param, checksumOk = checksumOk)
            headerIndex = scanHeader(data, headerIndex + total)
        }
        // 未找到帧头时保留最后一字节，以便识别被拆开的帧头
        if (headerIndex >= data.size) {
            // Keeping the last byte lets an AB or AC whose 55 arrives in the next chunk still be
            // recognised.
            headerIndex = (data.size - 1).coerceAtLeast(0)
        }
        pending = if (headerIndex < data.size) data.copyOfRange(headerIndex, data.size) else ByteArray(0)
        return frames
    }

    /**
     * When no header is found, this returns data.size, which feed treats as not found.
     */
    private fun scanHeader(data: ByteArray, from: Int): Int {
        var i = from
        while (i <= data.size - 2) {
            val a = data[i]
            val b = data[i + 1]
            if ((a == Ac55Frame.SOP1_SEND || a == Ac55Frame.SOP1_RECV) && b == Ac55Frame.SOP2) {
                return i
            }
            i++
        }
        return data.size
    }
}
