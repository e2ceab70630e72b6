/*
 * Wraps a preferences store for device settings, reading each value once and passing every write
 * straight to the store. The getters for the HTTP AES key, last device IP and Qwen API key turn an
 * empty stored string into null.
 */
package com.ixvono.device.repository

import com.ixvono.device.data.prefs.PrefsManager
import kotlinx.coroutines.flow.first

class DeviceRepository(
    private val prefs: PrefsManager,
) {
    suspend fun getHttpAesKey(): String? = prefs.getHttpAesKey().takeIf { it.isNotEmpty() }
    suspend fun setHttpAesKey(key: String) = prefs.setHttpAesKey(key)

    /**
     * first() takes only the flow's current value, so callers get a snapshot and do not see later
     * changes.
     */
    suspend fun getDeviceLastIp(): String? = prefs.deviceLastIp.first().takeIf { it.isNotEmpty() }
    suspend fun setDeviceLastIp(ip: String) = prefs.setDeviceLastIp(ip)

    /**
     * Unlike the key getters, an empty service name comes back as an empty string, not null.
     */
    suspend fun getAiService(): String = prefs.aiService.first()
    suspend fun setAiService(service: String) = prefs.setAiService(service)

    suspend fun getQwenApiKey(): String? = prefs.getQwenApiKey().takeIf { it.isNotEmpty() }
    suspend fun setQwenApiKey(key: String) = prefs.setQwenApiKey(key)

    suspend fun getWakeWords(): Set<String> = prefs.wakeWords.first()
    suspend fun setWakeWords(words: Set<String>) = prefs.setWakeWords(words)

    // A stored gain of zero or below falls back to unity gain.
    suspend fun getVolumeGain(): Float = prefs.volumeGain.first().let { if (it <= 0f) 1.0f else it }
    suspend fun setVolumeGain(gain: Float) = prefs.setVolumeGain(gain)

    suspend fun getNoiseReduction(): Boolean = prefs.noiseReduction.first()
    suspend fun setNoiseReduction(enabled: Boolean) = prefs.setNoiseReduction(enabled)
}
