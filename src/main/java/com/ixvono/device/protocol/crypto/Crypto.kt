/*
 * Provides AES-256-GCM decryption, random key generation and CRC32 checksums. The Base64 variant
 * decodes the key and IV, then passes them to the byte-array version, which checks their sizes
 * before setting up the cipher.
 */
package com.ixvono.device.protocol.crypto

import android.util.Base64

import java.security.SecureRandom
import java.util.zip.CRC32

import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * 硬件密码学相关的最小工具集。
 */
object Crypto {
    /** AES-GCM 解密；iv 为 12 字节，authTag 紧跟密文。 */
    fun decryptAesGcm(body: ByteArray, key: ByteArray, iv: ByteArray): ByteArray {
        require(key.size == 32) { "AES-256 key 必须 32 字节，实际 ${key.size}" }
        require(iv.size == 12) { "GCM iv 必须 12 字节，实际 ${iv.size}" }
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        val spec = GCMParameterSpec(128, iv) // tag 128 bits
        cipher.init(Cipher.DECRYPT_MODE, SecretKeySpec(key, "AES"), spec)
        // doFinal checks the trailing 16-byte tag and throws AEADBadTagException if it does not
        // match, so tampered data never comes back as plaintext.
        return cipher.doFinal(body)
    }

    fun decryptAesGcmB64(body: ByteArray, keyB64: String, ivB64: String): ByteArray {
        // Strings that do not decode to 32 and 12 bytes are rejected by the size checks in
        // decryptAesGcm.
        val key = Base64.decode(keyB64, Base64.DEFAULT)
        val iv = Base64.decode(ivB64, Base64.DEFAULT)
        return decryptAesGcm(body, key, iv)
    }

    /** 生成随机 256-bit key（base64）。 */
    fun randomKeyB64(): String {
        val k = ByteArray(32).also { SecureRandom().nextBytes(it) }
        // NO_WRAP keeps the key on a single line, and decryptAesGcmB64 accepts it as is.
        return Base64.encodeToString(k, Base64.NO_WRAP)
    }

    /** CRC32 校验值。 */
    fun crc32(data: ByteArray): Long {
        val c = CRC32()
        c.update(data)
        return c.value
    }

    /**
     * Pads to eight uppercase hex digits, so 0x1A2B becomes "00001A2B".
     */
    fun crc32Hex(data: ByteArray): String = "%08X".format(crc32(data))
}
