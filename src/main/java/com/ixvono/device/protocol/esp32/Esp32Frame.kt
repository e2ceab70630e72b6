package com.ixvono.device.protocol.esp32

/**
 * Wi-Fi ESP32 帧编解。
 *
 * ```
 * AA BB | L_lo L_hi | JSON | CHK | CC
 * ```
 *   - HEADER = AA BB
 *   - LEN    = JSON UTF-8 字节数，2B LE (≤ 544)
 *   - CHK    = JSON 字节和 & 0xFF
 *   - TAIL   = CC
 */
public object Esp32Frame {

    public val HEADER_0: Byte = 0xAA.toByte()
    public val HEADER_1: Byte = 0xBB.toByte()
    public val TAIL: Byte = 0xCC.toByte()

    /** JSON 最大字节数。 */
    public const val MAX_PAYLOAD: Int = 544

    /** 帧头部开销：HEADER(2) + LEN(2) + CHK(1) + TAIL(1)。 */
    public const val OVERHEAD: Int = 6

    /** 接收缓冲区上限。 */
    public const val MAX_BUFFER: Int = 8192

    /** 把 JSON 字符串包成固件认识的一帧字节。 */
    public fun build(json: String): ByteArray {
        val payload = json.toByteArray(Charsets.UTF_8)
        // The limit counts UTF-8 bytes, not characters. Anything larger throws
        // IllegalArgumentException before any frame is built.
        require(payload.size <= MAX_PAYLOAD) {
            "JSON 过大: ${payload.size} > $MAX_PAYLOAD"
        }
        val len = payload.size
        val out = ByteArray(OVERHEAD + len)
        out[0] = HEADER_0
        out[1] = HEADER_1
        // Length is little-endian, so 300 bytes (0x012C) is written as 0x2C then 0x01.
        out[2] = (len and 0xFF).toByte()
        out[3] = ((len shr 8) and 0xFF).toByte()
        payload.copyInto(out, destinationOffset = 4)
        out[4 + len] = checksum(payload).toByte()
        out[5 + len] = TAIL
        return out
    }

    /** 累加和取低 8 位。 */
    public fun checksum(payload: ByteArray): Int {
        var sum = 0
        // Masking each byte with 0xFF makes it count as unsigned, so 0x80 adds 128, not -128. For
        // example, 0xF0 + 0x20 = 0x110, which keeps 0x10.
        for (b in payload) sum = (sum + (b.toInt() and 0xFF)) and 0xFF
        return sum
    }
}
