package com.cyrenix.kaogong.data.net

import kotlinx.serialization.Serializable

/** 用户资料与学习统计。 */
@Serializable
data class Profile(
    val id: Long,
    val phone: String,
    val nickname: String,
    val avatarUrl: String? = null,
    val targetSubjectId: Long? = null,
    val targetSubjectName: String? = null,
    val totalQuestions: Long = 0,
    val totalCorrect: Long = 0,
    val studyDays: Long = 0,
    val wrongCount: Long = 0,
    val favoriteCount: Long = 0,
)
