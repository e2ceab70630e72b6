/*
 * Room queries over the transcripts table, where fileName is the primary key and recordedAt is
 * unix seconds. Rows can be read by time window, as the newest N or by file name. The cloudSynced
 * column marks which rows with text are still waiting to be pushed.
 */
package com.ixvono.device.data.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update

@Dao
interface TranscriptDao {
    /**
     * sinceSec is compared directly with recordedAt, so it must be in seconds, not milliseconds.
     * Rows come oldest first.
     */
    @Query("SELECT * FROM transcripts WHERE recordedAt >= :sinceSec ORDER BY recordedAt ASC")
    suspend fun getSince(sinceSec: Long): List<TranscriptEntity>

    @Query("SELECT COUNT(*) FROM transcripts WHERE recordedAt >= :sinceSec")
    suspend fun countSince(sinceSec: Long): Int

    /**
     * Newest first, and at most limit rows.
     */
    @Query("SELECT * FROM transcripts ORDER BY recordedAt DESC LIMIT :limit")
    suspend fun getRecent(limit: Int): List<TranscriptEntity>

    /**
     * fileName is the primary key, so at most one row can match; null means there is no transcript
     * for that file.
     */
    @Query("SELECT * FROM transcripts WHERE fileName = :fileName LIMIT 1")
    suspend fun getByFileName(fileName: String): TranscriptEntity?

    @Insert(onConflict = OnConflictStrategy.IGNORE)
    suspend fun insertOrIgnore(e: TranscriptEntity): Long

    @Update
    suspend fun update(e: TranscriptEntity)

    @Query("DELETE FROM transcripts WHERE fileName = :fileName")
    suspend fun deleteByFileName(fileName: String)

    /**
     * Only rows with text count as pending; 0 means not yet synced. The oldest rows go first, so a
     * batch limit drains the backlog in recording order.
     */
    @Query("SELECT * FROM transcripts WHERE cloudSynced = 0 AND text IS NOT NULL ORDER BY recordedAt ASC LIMIT :limit")
    suspend fun listPendingCloudSync(limit: Int): List<TranscriptEntity>

    /**
     * flag is written as given, so passing 0 puts a row back in the pending list.
     */
    @Query("UPDATE transcripts SET cloudSynced = :flag WHERE fileName = :fileName")
    suspend fun setCloudSynced(fileName: String, flag: Int)
}
