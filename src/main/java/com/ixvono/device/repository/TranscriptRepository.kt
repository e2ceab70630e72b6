/*
 * Wraps the transcript DAO so callers can query by Asia/Shanghai calendar day and build a text
 * summary of today's transcripts. Day queries pass todayStartSec() as the lower bound.
 * buildTodayContextString reads today's rows, formats each with formatTime, and keeps the string
 * in contextCache until invalidateContextCache clears it.
 */
package com.ixvono.device.repository

import com.ixvono.device.data.db.TranscriptDao
import com.ixvono.device.data.db.TranscriptEntity
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import java.util.Calendar
import java.util.TimeZone
import java.util.concurrent.ConcurrentHashMap

/**
 * 转写存储仓库 —— 基于 Room 存储。
 *
 * 包含：
 * - Context 缓存
 * - todayStartSec / Asia/Shanghai 时区处理
 * - Room DAO 封装
 * - CRUD 操作
 */
class TranscriptRepository(private val dao: TranscriptDao) {

    // ── Context 缓存 ──

    private val contextCache = ConcurrentHashMap<String, String>()

    /**
     * Only insertOrIgnore takes this lock.
     */
    private val writeMutex = Mutex()

    // ── DAO 封装 ──

    /** 获取今日转写 */
    suspend fun getTodayTranscripts(): List<TranscriptEntity> {
        // Today is midnight in Asia/Shanghai, whatever the device time zone.
        return dao.getSince(todayStartSec())
    }

    /** 统计今日数量 */
    suspend fun countToday(): Int = dao.countSince(todayStartSec())

    /** 获取最近 N 条 */
    suspend fun getRecent(limit: Int = 20): List<TranscriptEntity> = dao.getRecent(limit)

    /** 按 fileName 查询 */
    suspend fun getByFileName(fileName: String): TranscriptEntity? = dao.getByFileName(fileName)

    /** 插入（已存在则忽略），写入时加锁 */
    suspend fun insertOrIgnore(entity: TranscriptEntity): Long = writeMutex.withLock { dao.insertOrIgnore(entity) }

    /** 更新转写 */
    suspend fun update(entity: TranscriptEntity) {
        dao.update(entity)
    }

    /** 删除 */
    suspend fun deleteByFileName(fileName: String) {
        dao.deleteByFileName(fileName)
    }

    /** 云端同步相关 */
    suspend fun listPendingCloudSync(limit: Int = 20): List<TranscriptEntity> = dao.listPendingCloudSync(limit)
    suspend fun markCloudSynced(fileName: String) {
        dao.setCloudSynced(fileName, 1)
    }

    // ── Context 构建 ──

    /**
     * 构建今日 Context 摘要字符串。
     *
     * 结果保存在缓存中，直到调用 [invalidateContextCache] 清除。
     */
    suspend fun buildTodayContextString(maxTotal: Int = 2000): String {
        // A single fixed key holds the result, so later calls skip the query.
        contextCache["today_context"]?.let { return it }
        val entries = getTodayTranscripts()
        // An empty day returns "" without caching it, so the next call queries again.
        if (entries.isEmpty()) return ""

        val sb = StringBuilder("以下是用户今日的录音转写摘要：\n\n")
        // The budget counts characters left after the header.
        var remaining = maxTotal - sb.length
        // Only the newest 20 rows are considered, assuming getSince returns them oldest first.
        for (entry in entries.takeLast(20)) {
            val text = entry.text ?: continue
            val timeStr = formatTime(entry.recordedAt)
            // For example, a 500-character text becomes its first 300 characters plus an ellipsis.
            val line = "[$timeStr] ${if (text.length > 300) text.take(300) + "…" else text}\n"
            // The loop stops at the first line that would use up the budget. With 50 left, a
            // 50-character line ends the loop.
            if (remaining - line.length <= 0) break
            sb.append(line)
            remaining -= line.length
        }
        val result = sb.toString()
        contextCache["today_context"] = result
        return result
    }

    fun invalidateContextCache() = contextCache.clear()

    companion object {
        /** 今日零点 unix 秒（Asia/Shanghai 时区） */
        fun todayStartSec(): Long {
            val cal = Calendar.getInstance(TimeZone.getTimeZone("Asia/Shanghai"))
            // Zeroing every time field of the current Shanghai time gives that day's midnight.
            cal.set(Calendar.HOUR_OF_DAY, 0)
            cal.set(Calendar.MINUTE, 0)
            cal.set(Calendar.SECOND, 0)
            cal.set(Calendar.MILLISECOND, 0)
            return cal.timeInMillis / 1000
        }

        /** 格式化 unix 秒为 HH:mm */
        private fun formatTime(unixSec: Long): String {
            val cal = Calendar.getInstance(TimeZone.getTimeZone("Asia/Shanghai"))
            cal.timeInMillis = unixSec * 1000
            return "${cal.get(Calendar.HOUR_OF_DAY).toString().padStart(2, '0')}:${cal.get(Calendar.MINUTE).toString().padStart(2, '0')}"
        }
    }
}
