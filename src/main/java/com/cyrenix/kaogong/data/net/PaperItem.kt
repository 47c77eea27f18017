package com.cyrenix.kaogong.data.net

import kotlinx.serialization.Serializable

/**
 * 试卷列表项。
 *
 * - [lastExerciseId]/[lastStatus]/[lastScore]：该卷最近一次练习的信息，可为 null。
 */
@Serializable
data class PaperItem(
    val id: Long,
    val name: String,
    val paperType: String,
    val year: Int? = null,
    val region: String? = null,
    val durationMinutes: Int,
    val totalScore: Double,
    val questionCount: Int,
    val lastExerciseId: Long? = null,
    val lastStatus: Int? = null,
    val lastScore: Double? = null,
    /** 当前用户能否作答该卷（会员卷为 false）；缺省 true，旧数据照常解析。 */
    val hasPermission: Boolean = true,
)
