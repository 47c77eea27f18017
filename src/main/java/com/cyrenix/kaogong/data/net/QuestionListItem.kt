/*
 * Serializable entry holding a question; missing wrongCount decodes as zero, missing time as null.
 */
package com.cyrenix.kaogong.data.net

import kotlinx.serialization.Serializable

@Serializable
data class QuestionListItem(
    val question: Question,
    val wrongCount: Int = 0,
    val time: String? = null
)
