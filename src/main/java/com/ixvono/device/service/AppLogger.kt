/*
 * Sends each log call to both logcat and a text file in a "logcat" folder under the directory
 * given to init. init must run first: it creates the folder, deletes the file if it is larger than
 * 2 MiB, and appends a startup marker line. Until init sets logFile, write drops every line
 * without error. The four level methods are synchronized on the object, so their appends do not
 * interleave.
 */
package com.ixvono.device.service

import java.io.File
import java.io.PrintWriter
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * AppLogger — 写日志到文件
 *
 * 写入 filesDir/logcat/app.log
 * 启动时 > 2MB 则删除重建
 */
object AppLogger {

    private const val TAG = "AppLogger"
    private var logFile: File? = null
    private var enabled = true
    private val sdf = SimpleDateFormat("MM-dd HH:mm:ss.SSS", Locale.getDefault())

    fun init(filesDir: File) {
        try {
            val dir = File(filesDir, "logcat")
            if (!dir.exists() && !dir.mkdirs()) {
                android.util.Log.e(TAG, "无法创建日志目录: ${dir.absolutePath}")
                return
            }
            logFile = File(dir, "app.log")
            // 2_097_152 bytes is 2 × 1024 × 1024; a file that does not exist yet reports length 0,
            // so it is kept.
            if (logFile!!.length() > 2_097_152L) {
                logFile!!.delete()
            }
            // 写入启动分隔线
            logFile!!.appendText("${sdf.format(Date())} I/AppLogger: ── APP 启动 ──\n")
            android.util.Log.i(TAG, "log file: ${logFile!!.absolutePath}")
        } catch (e: Exception) {
            android.util.Log.e(TAG, "AppLogger init failed", e)
            // Any failure during init turns off file output for the rest of the process, but the
            // level methods still log to logcat.
            enabled = false
        }
    }

    @Synchronized
    fun d(tag: String, msg: String) {
        android.util.Log.d(tag, msg)
        write("D", tag, msg)
    }

    @Synchronized
    fun i(tag: String, msg: String) {
        android.util.Log.i(tag, msg)
        write("I", tag, msg)
    }

    @Synchronized
    fun w(tag: String, msg: String) {
        android.util.Log.w(tag, msg)
        write("W", tag, msg)
    }

    @Synchronized
    fun e(tag: String, msg: String, tr: Throwable? = null) {
        android.util.Log.e(tag, msg, tr)
        val sw = java.io.StringWriter()
        tr?.printStackTrace(PrintWriter(sw))
        // When tr is given, its full stack trace follows the message on new lines, so one error
        // entry can span several lines of the file.
        write("E", tag, if (tr != null) "$msg\n$sw" else msg)
    }

    private fun write(level: String, tag: String, msg: String) {
        if (!enabled) return
        val file = logFile ?: return
        try {
            // Each entry has the form "MM-dd HH:mm:ss.SSS L/tag: msg". Write errors are swallowed,
            // so a logging call never throws.
            file.appendText("${sdf.format(Date())} $level/$tag: $msg\n")
        } catch (_: Exception) {}
    }

    fun getLogPath(): String? = logFile?.absolutePath

    /** 读取日志尾部 */
    fun readTail(lines: Int = 200): String {
        val file = logFile ?: return ""
        return try {
            // Reads the whole file into memory and keeps only the last `lines` lines; it returns
            // "" before init or when the read fails.
            file.readLines().takeLast(lines).joinToString("\n")
        } catch (_: Exception) { "" }
    }
}
