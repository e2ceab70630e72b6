/*
 * Lists files kept under the app's private files directory, grouped into four categories that each
 * have their own subdirectories and extensions, and formats sizes, durations and dates for
 * display. listFiles scans each directory of a category through collectFiles, which adds matches
 * to one shared list, and then sorts them newest first. getTotalCount calls listFiles again for
 * every category. File access runs on the IO dispatcher inside suspend functions.
 */
package com.ixvono.device.repository

import android.content.Context
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class FileRepository(private val context: Context) {

    /**
     * The dirs are relative to context.filesDir. The extensions are compared against lowercased
     * file extensions, so entries must be lowercase.
     */
    enum class Category(val label: String, val dirs: List<String>, val extensions: List<String>) {
        RECORDINGS("录音", listOf("sounds"),
            listOf("wav", "mp3", "m4a", "aac", "amr")),
        PHOTOS("照片", listOf("photos", "glasses/photos"),
            listOf("jpg", "jpeg", "png", "gif", "bmp", "webp")),
        VIDEOS("视频", listOf("videos", "glasses/videos"),
            listOf("mp4", "avi", "mov", "mkv", "3gp")),
        DOCUMENTS("文档", listOf("documents", "glasses/documents"),
            listOf("pdf", "doc", "docx", "txt", "csv"))
    }

    data class LocalFile(
        val name: String,
        val path: String,
        val size: Long,
        val lastModified: Long,
        val category: Category,
        val source: String = "esp32"
    )

    /** Recursively collects files under dir whose extension belongs to the given category */
    private fun collectFiles(dir: File, cat: Category, out: MutableList<LocalFile>) {
        /**
         * A null from listFiles (not a directory, or an I/O error) ends this branch quietly.
         * Subdirectories at any depth are scanned.
         */
        val files = dir.listFiles() ?: return
        for (f in files) {
            if (f.isDirectory) collectFiles(f, cat, out)
            else {
                // Lowercasing lets "IMG.JPG" match "jpg".
                val ext = f.extension.lowercase()
                if (cat.extensions.contains(ext)) {
                    // Source is "glass" whenever the absolute path contains "glasses" anywhere, so
                    // files under "glasses/photos" are tagged "glass" and all others "esp32".
                    out.add(LocalFile(
                        name = f.name,
                        path = f.absolutePath,
                        size = f.length(),
                        lastModified = f.lastModified(),
                        category = cat,
                        source = if (f.absolutePath.contains("glasses")) "glass" else "esp32"
                    ))
                }
            }
        }
    }

    suspend fun listFiles(category: Category): List<LocalFile> = withContext(Dispatchers.IO) {
        val list = mutableListOf<LocalFile>()
        for (dirName in category.dirs) {
            val dir = File(context.filesDir, dirName)
            // Missing directories are skipped, not created, unlike getSoundsDir.
            if (dir.exists()) collectFiles(dir, category, list)
        }
        // Sorting after all dirs are collected interleaves both sources by modification time.
        list.sortedByDescending { it.lastModified }
    }

    /** Counts the local files of each category */
    suspend fun getTotalCount(): Map<Category, Int> = withContext(Dispatchers.IO) {
        // Each category triggers its own full recursive scan.
        Category.entries.associateWith { listFiles(it).size }
    }

    suspend fun deleteFile(path: String): Boolean = withContext(Dispatchers.IO) {
        File(path).delete()
    }

    fun getPlaybackUri(path: String): String = "file://$path"

    fun getSoundsDir(): File {
        // mkdirs creates the directory if needed. Its result is ignored, so the File is returned
        // either way.
        return File(context.filesDir, "sounds").also { it.mkdirs() }
    }

    companion object {
        fun formatSize(bytes: Long): String = when {
            bytes < 1024 -> "${bytes}B"
            // KB uses integer division: 1536 bytes gives "1KB".
            bytes < 1024 * 1024 -> "${bytes / 1024}KB"
            // For example, 1,572,864 bytes gives "1.5MB". String.format follows the default
            // locale, so the decimal separator can vary.
            bytes < 1024 * 1024 * 1024 -> String.format("%.1f", bytes / (1024.0 * 1024)) + "MB"
            else -> String.format("%.2f", bytes / (1024.0 * 1024 * 1024)) + "GB"
        }

        fun formatDuration(bytes: Long): String {
            // 32000 bytes per second is 16000 samples times 2 bytes. For example, 1,920,000 bytes
            // gives 60 s, shown as "1:00".
            val seconds = bytes / 32000 // assume 16kHz 16bit mono
            val m = seconds / 60
            val s = seconds % 60
            return "$m:${s.toString().padStart(2, '0')}"
        }
    }

    fun formatDate(epochMillis: Long): String {
        // Day boundaries are computed in this fixed zone, whatever the device zone is.
        val tz = java.util.TimeZone.getTimeZone("Asia/Shanghai")
        val cal = java.util.Calendar.getInstance(tz)
        val todayStart = java.util.Calendar.getInstance(tz).apply {
            set(java.util.Calendar.HOUR_OF_DAY, 0); set(java.util.Calendar.MINUTE, 0)
            set(java.util.Calendar.SECOND, 0); set(java.util.Calendar.MILLISECOND, 0)
        }
        cal.timeInMillis = epochMillis
        val calStart = cal.clone() as java.util.Calendar
        calStart.set(java.util.Calendar.HOUR_OF_DAY, 0); calStart.set(java.util.Calendar.MINUTE, 0)
        calStart.set(java.util.Calendar.SECOND, 0); calStart.set(java.util.Calendar.MILLISECOND, 0)
        return when {
            calStart.timeInMillis == todayStart.timeInMillis -> "今天"
            // "Yesterday" means the date's midnight lies exactly 86,400,000 ms before today's
            // midnight.
            calStart.timeInMillis == todayStart.timeInMillis - 86400000L -> "昨天"
            else -> {
                // Older dates show month and day only, without the year.
                val sdf = java.text.SimpleDateFormat("MM/dd", java.util.Locale.getDefault())
                sdf.timeZone = tz
                sdf.format(java.util.Date(epochMillis))
            }
        }
    }
}
