/*
 * Holds the serializable result summary of one exercise: question counts, accuracy, optional
 * scores, elapsed time and submission time, plus per-keypoint results and answer-card items.
 */
package com.cyrenix.kaogong.data.net

import kotlinx.serialization.Serializable

/**
 * When decoding, fields with defaults may be missing from the input, but the nine fields before
 * score have no default, so decoding fails if any of them is missing.
 */
@Serializable
data class Report(
    val exerciseId: Long,
    val name: String,
    val sheetType: String,
    val questionCount: Int,
    val answeredCount: Int,
    val correctCount: Int,
    val wrongCount: Int,
    val unansweredCount: Int,
    val accuracy: Double,
    val score: Double? = null,
    val totalScore: Double? = null,
    val elapsedSeconds: Int = 0,
    val beatRate: Double? = null,
    val submittedAt: String? = null,
    /** 各关键点的结果，缺省为空列表。 */
    val keypoints: List<KeypointResult> = emptyList(),
    val answerCard: List<CardItem> = emptyList(),
)
