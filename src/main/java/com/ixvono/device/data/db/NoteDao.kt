/*
 * Room access to the notes table; inserting is its only operation.
 */
package com.ixvono.device.data.db

import androidx.room.Dao
import androidx.room.Insert

@Dao
interface NoteDao {
    @Insert
    suspend fun insert(note: NoteEntity): Long
}
