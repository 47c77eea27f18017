/*
 * Room database holding the exercise cache and pending answer tables, stored in the file dsx.db.
 */
package com.cyrenix.kaogong.data.db

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase

@Database(
    entities = [ExerciseCache::class, PendingAnswer::class],
    version = 1,
    exportSchema = false,
)
abstract class AppDatabase : RoomDatabase() {
    abstract fun exerciseDao(): ExerciseDao

    companion object {
        /**
         * Builds a new instance on each call, so AppContainer creates it once and keeps it.
         */
        fun create(context: Context): AppDatabase =
            Room.databaseBuilder(context, AppDatabase::class.java, "dsx.db")
                .build()
    }
}
