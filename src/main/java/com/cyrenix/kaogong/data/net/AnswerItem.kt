/*
 * One question's answer as nullable raw JSON; timeSpent and marked default when absent.
 */
package com.cyrenix.kaogong.data.net

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

@Serializable
data class AnswerItem(
    val questionId: Long,
    val answer: JsonElement?,
    val timeSpent: Int = 0,
    val marked: Boolean = false,
)
