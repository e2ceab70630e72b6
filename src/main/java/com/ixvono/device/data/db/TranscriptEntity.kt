package com.ixvono.device.data.db

import androidx.room.Entity
import androidx.room.PrimaryKey

/** One recording's speech-to-text result; recordedAt is unix seconds. */
@Entity(tableName = "transcripts")
data class TranscriptEntity(
    @PrimaryKey val fileName: String,
    val recordedAt: Long,
    val durationSec: Int? = null,
    val text: String? = null,
    val model: String? = null,
    val status: String? = null,
    val syncedAt: Long? = null,
    val cloudSynced: Int = 0,
)
