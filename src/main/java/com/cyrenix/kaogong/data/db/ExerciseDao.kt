/*
 * Room queries for two tables: cached exercises keyed by id, and pending answers keyed by exercise
 * and question. Inserts replace any row with the same key, so saving again overwrites it.
 */
package com.cyrenix.kaogong.data.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface ExerciseDao {
    @Query("SELECT * FROM exercise_cache WHERE exerciseId = :exerciseId")
    suspend fun cache(exerciseId: Long): ExerciseCache?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertCache(c: ExerciseCache)

    /**
     * Changes only an existing row; if the exercise is not cached, nothing happens.
     */
    @Query("UPDATE exercise_cache SET elapsedSeconds = :elapsed, updatedAt = :now WHERE exerciseId = :exerciseId")
    suspend fun updateElapsed(exerciseId: Long, elapsed: Int, now: Long)

    @Query("DELETE FROM exercise_cache WHERE exerciseId = :exerciseId")
    suspend fun deleteCache(exerciseId: Long)

    /**
     * For example, before = 1000 deletes a row with updatedAt 999 but keeps one with 1000.
     */
    @Query("DELETE FROM exercise_cache WHERE updatedAt < :before")
    suspend fun purgeOld(before: Long)

    // 待提交
    @Query("SELECT * FROM pending_answer WHERE exerciseId = :exerciseId")
    suspend fun pending(exerciseId: Long): List<PendingAnswer>

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertPending(a: PendingAnswer)

    /** 仅当本地待提题未被更新（写入时间不晚于 upTo）时才删 */
    @Query("DELETE FROM pending_answer WHERE exerciseId = :exerciseId AND questionId = :questionId AND updatedAt <= :upTo")
    suspend fun deletePendingIfNotNewer(exerciseId: Long, questionId: Long, upTo: Long)

    /**
     * Lists each exercise id that has at least one pending answer, once.
     */
    @Query("SELECT DISTINCT exerciseId FROM pending_answer")
    suspend fun exercisesWithPending(): List<Long>

    /**
     * Drops every pending answer of one exercise whatever its updatedAt, unlike the conditional
     * delete above.
     */
    @Query("DELETE FROM pending_answer WHERE exerciseId = :exerciseId")
    suspend fun clearPending(exerciseId: Long)
}
