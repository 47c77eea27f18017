/*
 * Carries one subject's study summary for kotlinx.serialization, combining today's figures,
 * running totals, an optional unfinished exercise and announcement briefs.
 */
package com.cyrenix.kaogong.data.net

import kotlinx.serialization.Serializable

/**
 * The last three fields have defaults, so input may omit them and get null or an empty list; every
 * other field is required when decoding.
 */
@Serializable
data class HomeData(
    val subjectId: Long,
    val subjectName: String,
    /** 今日做题数 */
    val todayQuestions: Int,
    /** 今日正确数 */
    val todayCorrect: Int,
    /** 今日学习时长（分钟） */
    val todayMinutes: Int,
    /** 连续学习天数 */
    val streakDays: Int,
    val totalQuestions: Long,
    /** 总正确率 */
    val totalAccuracy: Double,
    /** 错题本数量 */
    val wrongCount: Long,
    /** 收藏数量 */
    val favoriteCount: Long,
    /** 未完成的练习 */
    val unfinishedExerciseId: Long? = null,
    val unfinishedExerciseName: String? = null,
    /** 公告（无则空） */
    val announcements: List<AnnouncementBrief> = emptyList(),
)
