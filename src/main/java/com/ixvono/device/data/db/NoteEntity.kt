package com.ixvono.device.data.db

import androidx.room.Entity
import androidx.room.PrimaryKey

/** A saved AI tool result (to-do, minutes, review); createdAt is epoch milliseconds. */
@Entity(tableName = "notes")
data class NoteEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val type: String,
    val tag: String,
    val content: String,
    val createdAt: Long,
)
