/*
 * Fetches recordings from a device over HTTP. listFiles pages through the device's file list, and
 * downloadFile fetches one file, decrypts it when an IV header is present, checks its CRC32 and
 * RIFF magic, and publishes it through a temp file that is renamed into place. Each call runs on
 * Dispatchers.IO and goes through deviceNetwork's socket factory whenever that network is set. The
 * progress flow is shared state: listFiles replaces it, downloadFile updates it piece by piece,
 * and reset clears it.
 */
package com.ixvono.device.service

import com.ixvono.device.HostSettings
import android.net.Network
import com.ixvono.device.protocol.crypto.Crypto
import java.io.File
import java.io.FileOutputStream
import java.io.RandomAccessFile
import java.net.URLEncoder
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Downloads WAV files from the device's HTTP API using OkHttp.
 *
 * Endpoints:
 *   GET /files?limit=50&offset=N  → JSON file list (paginated)
 *   GET /audio?name=<path>        → WAV data, optionally encrypted (X-Iv) and checksummed (X-Crc32)
 *   GET /status                   → reachability check
 */
class SyncManager {

    companion object {
        const val TAG = "SyncManager"
        const val PAGE_SIZE = 50
        /**
         * Together with PAGE_SIZE this caps a listing at 40 × 50 = 2000 entries, so entries beyond
         * that are never returned.
         */
        const val MAX_PAGES = 40   // safety cap
    }

    /**
     * ignoreUnknownKeys lets extra server fields through, and coerceInputValues turns a null for a
     * non-null field that has a default, such as hasMore, into that default.
     */
    private val json = Json {
        ignoreUnknownKeys = true
        isLenient = true
        coerceInputValues = true
    }

    // OkHttp client for status probes (short timeouts)
    private val statusClient = OkHttpClient.Builder()
        .connectTimeout(5, TimeUnit.SECONDS)
        .readTimeout(5, TimeUnit.SECONDS)
        .build()

    // OkHttp client for file listing
    private val filesClient = OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(10, TimeUnit.SECONDS)
        .build()

    // OkHttp client for audio downloads — generous read timeout for long files.
    private val audioClient = OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(120, TimeUnit.SECONDS)
        .build()

    /**
     * The mutable flow stays private, and callers only observe the read-only progress view.
     */
    private val _progress = MutableStateFlow(SyncProgress())
    val progress: StateFlow<SyncProgress> = _progress.asStateFlow()

    /**
     * Network to route all HTTP sync calls through, via its socket factory.
     * When null, the default route is used.
     */
    @Volatile
    var deviceNetwork: Network? = null

    /**
     * The network is read at each call, so a change to deviceNetwork applies to the next request;
     * the derived client keeps the base client's timeouts.
     */
    private fun clientWithNetwork(base: OkHttpClient): OkHttpClient {
        val net = deviceNetwork ?: return base
        return base.newBuilder().socketFactory(net.socketFactory).build()
    }

    /**
     * Every field has a default, so a bare {} decodes to an empty page with hasMore false, which
     * ends the listing loop.
     */
    @Serializable
    data class FilesResponse(
        val files: List<RemoteFile> = emptyList(),
        val total: Int = 0,
        val offset: Int = 0,
        val limit: Int = 50,
        val hasMore: Boolean = false,
    )

    @Serializable
    data class RemoteFile(
        val name: String,
        val size: Long,
    )

    data class SyncProgress(
        val state: SyncState = SyncState.IDLE,
        val totalFiles: Int = 0,
        val downloadedFiles: Int = 0,
        val currentFile: String = "",
        val currentBytes: Long = 0,
        val currentTotal: Long = 0,
        val error: String? = null,
    )

    enum class SyncState {
        IDLE, PROBING, LISTING, DOWNLOADING, COMPLETE, ERROR
    }

    // ── Public API ──────────────────────────────────────────────────

    /** Probe the file server to see if it's reachable. */
    suspend fun probeStatus(host: String = HostSettings.pendantHost, port: Int = HostSettings.pendantPort): Boolean = withContext(Dispatchers.IO) {
        try {
            // Any non-2xx response gives false, and timeouts or connection errors land in the
            // catch and also give false; use closes the response.
            clientWithNetwork(statusClient).newCall(Request.Builder().url("http://$host:$port/status").build()).execute().use { response ->
                response.isSuccessful
            }
        } catch (e: Exception) {
            AppLogger.d(TAG, "probe failed: ${e.message}")
            false
        }
    }

    /** List all files on the device. Paginates automatically. */
    suspend fun listFiles(
        host: String = HostSettings.pendantHost,
        port: Int = HostSettings.pendantPort,
        aesKeyB64: String,
    ): List<RemoteFile> = withContext(Dispatchers.IO) {
        // Replaces the whole progress snapshot, which drops any earlier downloadedFiles count or
        // error.
        _progress.value = SyncProgress(state = SyncState.LISTING)
        val all = ArrayList<RemoteFile>()

        for (page in 1..MAX_PAGES) {
            // Page 3 gives an offset of (3 − 1) × 50 = 100.
            val offset = (page - 1) * PAGE_SIZE
            val url = "http://$host:$port/files?limit=$PAGE_SIZE&offset=$offset"
            // A null result covers an HTTP error, a missing body or an exception; the loop then
            // stops and returns the entries gathered so far, without reporting an error state.
            val response = httpGet(url, clientWithNetwork(filesClient), aesKeyB64)
            if (response == null) {
                AppLogger.w(TAG, "listFiles page $page failed, stopping")
                break
            }

            val body = String(response, Charsets.UTF_8)
            val resp = try {
                json.decodeFromString<FilesResponse>(body)
            } catch (e: Exception) {
                // Fallback: try decoding a raw array
                try {
                    // A body that is a bare JSON array is taken as the complete list, so the loop
                    // ends after adding it.
                    val arr = json.decodeFromString<List<RemoteFile>>(body)
                    all.addAll(arr)
                    break // raw array means single page
                } catch (e2: Exception) {
                    AppLogger.w(TAG, "listFiles parse failed: ${e.message}")
                    // If neither shape parses, the listing ends with whatever earlier pages
                    // supplied.
                    break
                }
            }

            all.addAll(resp.files)
            // Stopping on an empty page as well means a server that keeps reporting hasMore with
            // no files cannot spin through all 40 pages.
            if (!resp.hasMore || resp.files.isEmpty()) break
        }

        // State returns to IDLE with totalFiles set, and downloadedFiles starts again from 0.
        _progress.value = SyncProgress(state = SyncState.IDLE, totalFiles = all.size)
        AppLogger.i(TAG, "listFiles: ${all.size} files")
        all
    }

    /** Download a single file. Returns the output file, or null on failure. */
    suspend fun downloadFile(
        fileName: String,
        host: String = HostSettings.pendantHost,
        port: Int = HostSettings.pendantPort,
        aesKeyB64: String,
        outputDir: File,
        resumeOffset: Long = 0,
    ): File? = withContext(Dispatchers.IO) {
        // "/rec/a.wav" becomes "rec_a.wav": leading slashes are trimmed and the remaining slashes
        // are replaced by underscores.
        val safeName = fileName.trimStart('/').replace("/", "_")
        val outFile = File(outputDir, safeName)
        val tmpFile = File(outputDir, "$safeName.tmp")

        // currentBytes starts at resumeOffset, while downloadedFiles and currentTotal are left as
        // they were.
        _progress.update {
            it.copy(
                state = SyncState.DOWNLOADING,
                currentFile = fileName,
                currentBytes = resumeOffset,
            )
        }

        try {
            // Form encoding is used here, so a space in the name is sent as '+'.
            val encodedName = URLEncoder.encode(fileName, "UTF-8")
            val url = "http://$host:$port/audio?name=$encodedName"

            val request = Request.Builder()
                .url(url)
                .apply {
                    // Only send Range when we have partial data to resume from
                    if (resumeOffset > 0 && tmpFile.exists()) {
                        header("Range", "bytes=$resumeOffset-")
                    }
                }
                .build()

            val response = clientWithNetwork(audioClient).newCall(request).execute()

            if (!response.isSuccessful) {
                AppLogger.w(TAG, "download $fileName: HTTP ${response.code}")
                _progress.update { it.copy(state = SyncState.ERROR, error = "HTTP ${response.code}") }
                response.close()
                return@withContext null
            }

            val xIv = response.header("X-Iv")
            val xCrc = response.header("X-Crc32")

            // The whole body is buffered in memory; a missing body returns null without setting
            // the ERROR state.
            val rawBody = response.body?.bytes() ?: return@withContext null

            // A decryption failure throws and is caught below, which sets ERROR.
            val data = if (!xIv.isNullOrEmpty()) {
                Crypto.decryptAesGcmB64(rawBody, aesKeyB64, xIv)
            } else {
                rawBody
            }

            // Verify CRC32
            if (!xCrc.isNullOrEmpty()) {
                val actual = Crypto.crc32Hex(data)
                if (!actual.equals(xCrc, ignoreCase = true)) {
                    AppLogger.w(TAG, "CRC32 mismatch for $fileName: expected=$xCrc actual=$actual")
                    // On a resumed download the partial file is discarded and the file is fetched
                    // again from offset 0. Because that retry has resumeOffset 0, a second
                    // mismatch returns null, so the recursion goes at most one level deep.
                    if (resumeOffset > 0) {
                        tmpFile.delete()
                        return@withContext downloadFile(fileName, host, port, aesKeyB64, outputDir, 0)
                    }
                    _progress.update { it.copy(state = SyncState.ERROR, error = "CRC32 mismatch") }
                    return@withContext null
                }
            }

            // Validate RIFF header (a resumed Range response starts mid-file)
            if (resumeOffset == 0L && data.size >= 4) {
                val magic = String(data, 0, 4, Charsets.US_ASCII)
                if (magic != "RIFF") {
                    AppLogger.w(TAG, "bad RIFF header for $fileName: $magic")
                    tmpFile.delete()
                    _progress.update { it.copy(state = SyncState.ERROR, error = "bad RIFF header") }
                    return@withContext null
                }
            }

            // Write to file (resume-aware)
            if (resumeOffset > 0 && tmpFile.exists()) {
                // The resumed bytes are written starting at resumeOffset in the existing temp
                // file.
                RandomAccessFile(tmpFile, "rw").use { raf ->
                    raf.seek(resumeOffset)
                    raf.write(data)
                }
            } else {
                // A fresh download truncates the temp file and writes the full body.
                FileOutputStream(tmpFile).use { it.write(data) }
            }

            // The final name appears only after all checks have passed and the write has finished.
            tmpFile.renameTo(outFile)
            AppLogger.i(TAG, "downloaded $fileName: ${outFile.length()} bytes")
            // Counts the file but leaves state as DOWNLOADING, so the caller decides when to mark
            // the sync complete.
            _progress.update {
                it.copy(
                    downloadedFiles = it.downloadedFiles + 1,
                    currentFile = "",
                    currentBytes = 0,
                    currentTotal = 0,
                )
            }
            outFile
        } catch (e: Exception) {
            // Network, decryption and file errors all end here with ERROR and the exception
            // message; the temp file is not deleted.
            AppLogger.e(TAG, "download $fileName failed: ${e.message}")
            _progress.update { it.copy(state = SyncState.ERROR, error = e.message) }
            null
        }
    }

    /**
     * Used for listing pages. It returns the decrypted body, or null for a non-2xx response, a
     * missing body or any exception. The return null inside use exits httpGet itself, and use
     * still closes the response.
     */
    private fun httpGet(url: String, client: OkHttpClient, aesKeyB64: String): ByteArray? {
        val request = Request.Builder().url(url).build()
        return try {
            client.newCall(request).execute().use { response ->
                if (!response.isSuccessful) {
                    AppLogger.w(TAG, "httpGet $url → HTTP ${response.code}")
                    return null
                }
                val rawBody = response.body?.bytes() ?: return null

                val xIv = response.header("X-Iv")
                if (!xIv.isNullOrEmpty()) {
                    Crypto.decryptAesGcmB64(rawBody, aesKeyB64, xIv)
                } else {
                    rawBody
                }
            }
        } catch (e: Exception) {
            AppLogger.w(TAG, "httpGet $url: ${e.message}")
            null
        }
    }

    /**
     * Restores the default snapshot: IDLE, with zero counts and no error.
     */
    fun reset() {
        _progress.value = SyncProgress()
    }

    // ── Helpers ─────────────────────────────────────────────────────

    private fun <T> MutableStateFlow<T>.update(block: (T) -> T) {
        // This is a plain read followed by a write, with no compare-and-set retry.
        value = block(value)
    }
}
