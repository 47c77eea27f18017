/*
 * Room row that caches one exercise as JSON with its elapsed time, keyed by exercise id.
 */
package com.cyrenix.kaogong.data.db

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "exercise_cache")
data class ExerciseCache(
    @PrimaryKey val exerciseId: Long,
    val json: String,
    val elapsedSeconds: Int,
    val updatedAt: Long,
)
