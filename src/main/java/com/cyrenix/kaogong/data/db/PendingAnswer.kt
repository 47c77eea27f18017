package com.cyrenix.kaogong.data.db

import androidx.room.Entity

/**
 * 待提交的单题答案。
 */
@Entity(tableName = "pending_answer", primaryKeys = ["exerciseId", "questionId"])
data class PendingAnswer(
    val exerciseId: Long,
    val questionId: Long,
    val answerJson: String?,
    val timeSpent: Int,
    val marked: Boolean,
    val updatedAt: Long,
)
