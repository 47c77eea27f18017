/*
 * Holds one exercise with its questions and the user's saved answers, as a kotlinx.serialization
 * class.
 */
package com.cyrenix.kaogong.data.net

import kotlinx.serialization.Serializable

/**
 * Fields with defaults may be missing when decoding, but questions has none and must be present;
 * userAnswers is keyed by String.
 */
@Serializable
data class ExerciseDetail(
    val id: Long,
    val name: String,
    val sheetType: String,
    val subjectId: Long,
    val status: Int,
    val questionCount: Int,
    val timeLimitSeconds: Int? = null,
    val elapsedSeconds: Int = 0,
    val createdAt: String? = null,
    val questions: List<Question>,
    val userAnswers: Map<String, UserAnswerView> = emptyMap()
)
