/*
 * Stores the user session, AI settings, an HTTP key, device addresses and audio settings as typed
 * entries in the appPrefs Preferences DataStore. Each value is exposed as a Flow that maps every
 * store snapshot to that entry, with a fixed default when the entry is absent. Suspend setters
 * write through DataStore edit transactions. The one-shot getters take the first value from those
 * Flows, and the generic string helpers reach entries by their raw key name.
 */
package com.ixvono.device.data.prefs

import android.content.Context
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.floatPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.core.stringSetPreferencesKey
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map

/**
 * 全部用 Preferences DataStore
 */
class PrefsManager(private val context: Context) {

    /**
     * Entries are stored under these names, so renaming one leaves values saved under the old name
     * unreadable.
     */
    companion object {
        private val TOKEN = stringPreferencesKey("user_token")
        private val USER_INFO = stringPreferencesKey("user_info")
        private val QWEN_APIKEY = stringPreferencesKey("qwen_apikey")
        private val AI_SERVICE = stringPreferencesKey("ai_service")
        private val HTTP_AES_KEY = stringPreferencesKey("http_aes_key")
        private val DEVICE_LAST_IP = stringPreferencesKey("device_last_ip")
        private val ESP32_MAC = stringPreferencesKey("esp32_mac")
        private val GLASS_MAC = stringPreferencesKey("glass_mac")
        private val WAKE_WORDS = stringSetPreferencesKey("wake_words")
        private val VOLUME_GAIN = floatPreferencesKey("volume_gain")
        private val NOISE_REDUCTION = booleanPreferencesKey("noise_reduction")
    }

    // ==== User ====
    val userToken: Flow<String> = get(TOKEN, "")
    /**
     * Suspends until the store delivers its current data, returns that single value ("" if unset),
     * then stops collecting.
     */
    suspend fun getUserToken(): String = userToken.first()
    suspend fun setUserToken(v: String) = put(TOKEN, v)
    val userInfo: Flow<String> = get(USER_INFO, "")
    suspend fun setUserInfo(json: String) = put(USER_INFO, json)
    suspend fun clearUser() {
        // Both removals run in one edit transaction, so collectors never see the token gone while
        // the user info remains.
        context.appPrefs.edit { it.remove(TOKEN); it.remove(USER_INFO) }
    }

    // ==== AI ====
    val qwenApiKey: Flow<String> = get(QWEN_APIKEY, "")
    suspend fun getQwenApiKey(): String = qwenApiKey.first()
    suspend fun setQwenApiKey(v: String) = put(QWEN_APIKEY, v)
    /**
     * Unlike the other strings, this one falls back to "qwen" when nothing has been chosen.
     */
    val aiService: Flow<String> = get(AI_SERVICE, "qwen")
    suspend fun setAiService(v: String) = put(AI_SERVICE, v)

    // ==== HTTP Encryption ====
    val httpAesKey: Flow<String> = get(HTTP_AES_KEY, "")
    suspend fun getHttpAesKey(): String = httpAesKey.first()
    suspend fun setHttpAesKey(v: String) = put(HTTP_AES_KEY, v)

    // ==== Device ====
    val deviceLastIp: Flow<String> = get(DEVICE_LAST_IP, "")
    suspend fun setDeviceLastIp(v: String) = put(DEVICE_LAST_IP, v)
    val esp32Mac: Flow<String> = get(ESP32_MAC, "")
    suspend fun getEsp32Mac(): String = esp32Mac.first()
    suspend fun setEsp32Mac(v: String) = put(ESP32_MAC, v)
    val glassMac: Flow<String> = get(GLASS_MAC, "")
    suspend fun getGlassMac(): String = glassMac.first()
    suspend fun setGlassMac(v: String) = put(GLASS_MAC, v)

    // ==== Settings ====
    val wakeWords: Flow<Set<String>> = context.appPrefs.data.map { it[WAKE_WORDS] ?: emptySet() }
    suspend fun setWakeWords(v: Set<String>) = context.appPrefs.edit { it[WAKE_WORDS] = v }
    /**
     * Reads as a gain of 1.0f until a value is saved.
     */
    val volumeGain: Flow<Float> = context.appPrefs.data.map { it[VOLUME_GAIN] ?: 1.0f }
    suspend fun setVolumeGain(v: Float) = context.appPrefs.edit { it[VOLUME_GAIN] = v }
    val noiseReduction: Flow<Boolean> = context.appPrefs.data.map { it[NOISE_REDUCTION] ?: false }
    suspend fun setNoiseReduction(v: Boolean) = context.appPrefs.edit { it[NOISE_REDUCTION] = v }

    // ==== 通用 ====
    suspend fun getString(key: String, defaultValue: String = ""): String {
        // The key is built from the raw name on each call, so getString("user_token") reads the
        // same entry as getUserToken.
        return context.appPrefs.data.first()[stringPreferencesKey(key)] ?: defaultValue
    }
    suspend fun putString(key: String, v: String) {
        context.appPrefs.edit { it[stringPreferencesKey(key)] = v }
    }

    /**
     * Each emission maps the full preferences snapshot, so the Flow emits again whenever any key
     * in the store changes, even if this entry stays the same.
     */
    private fun get(key: Preferences.Key<String>, def: String): Flow<String> =
        context.appPrefs.data.map { it[key] ?: def }

    private suspend fun put(key: Preferences.Key<String>, v: String) {
        context.appPrefs.edit { it[key] = v }
    }
}
