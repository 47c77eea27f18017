package com.cyrenix.kaogong.data.net

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

/** 用户单题作答记录。 */
@Serializable
data class UserAnswerView(
    val answer: JsonElement? = null,
    val timeSpent: Int = 0,
    val marked: Boolean = false,
    val result: Int? = null,
)
