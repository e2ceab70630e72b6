package com.ixvono.device.data.db

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase

/** The app's Room database, one file per user id. */
@Database(entities = [TranscriptEntity::class, NoteEntity::class], version = 1, exportSchema = false)
abstract class IxvonoDatabase : RoomDatabase() {
    abstract fun transcriptDao(): TranscriptDao
    abstract fun noteDao(): NoteDao

    companion object {
        /** The app keeps the one instance (IxvonoApp.database). */
        fun forUser(context: Context, userId: String): IxvonoDatabase =
            Room.databaseBuilder(context.applicationContext, IxvonoDatabase::class.java, "ixvono_$userId.db").build()
    }
}
