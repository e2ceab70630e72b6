/*
 * Holds one parsed frame: its command byte, its parameter bytes, and the checksum result.
 */
package com.ixvono.device.protocol.glass

data class Ac55ParsedFrame(
    val cmd: Int,
    val payload: ByteArray,
    val checksumOk: Boolean
)
