package com.ixvono.device.protocol.glass

/**
 * AC55 帧构建。格式: sOp[2] + sLen[2] + Cmd[1] + Param[...] + CheckSum[1]
 * LEN = 1 + Param长度 + 1，CheckSum = 低8位(Cmd+所有Param字节)
 */
object Ac55Frame {
    val SOP1_SEND: Byte = 0xAB.toByte()
    val SOP1_RECV: Byte = 0xAC.toByte()
    val SOP2: Byte = 0x55.toByte()
    const val HEADER_LEN = 4 // sOp + sLen

    /**
     * 构建完整帧: AB 55 + LEN(2) + CMD + PARAM + CHECKSUM(1)
     */
    fun build(cmd: Int, payload: ByteArray = ByteArray(0)): ByteArray {
        // LEN excludes the 4 header bytes, e.g. a 1-byte param gives LEN 3 and a 7-byte frame.
        val len = 1 + payload.size + 1 // cmd + payload + checksum
        val frame = ByteArray(HEADER_LEN + 1 + payload.size + 1)
        frame[0] = SOP1_SEND
        frame[1] = SOP2
        // LEN is written big-endian.
        frame[2] = ((len shr 8) and 0xFF).toByte()
        frame[3] = (len and 0xFF).toByte()
        frame[4] = (cmd and 0xFF).toByte()
        payload.copyInto(frame, 5, 0, payload.size)
        frame[frame.size - 1] = checksum(cmd, payload).toByte()
        return frame
    }

    fun buildCmd(cmd: Int, param: Int): ByteArray {
        // Only the low byte of param is sent, e.g. 0x132 goes out as 0x32.
        return build(cmd, byteArrayOf((param and 0xFF).toByte()))
    }

    /** Cmd + 所有 Param 字节的低 8 位 */
    fun checksum(cmd: Int, payload: ByteArray): Int {
        var sum = cmd and 0xFF
        // Bytes are added as unsigned and wrap at 256, e.g. 0x17 + 0x32 = 0x49.
        payload.forEach { sum = (sum + (it.toInt() and 0xFF)) and 0xFF }
        return sum
    }
}
