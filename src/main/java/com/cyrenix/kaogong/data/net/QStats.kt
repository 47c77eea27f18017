package com.cyrenix.kaogong.data.net

import kotlinx.serialization.Serializable

/** 单题作答统计（作答数 / 正确率 / 最错项）。 */
@Serializable
data class QStats(
    val answerCount: Int = 0,
    val correctRate: Double? = null,
    val mostWrongChoice: String? = null,
)
