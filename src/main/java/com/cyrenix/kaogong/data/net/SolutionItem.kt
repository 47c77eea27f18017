package com.cyrenix.kaogong.data.net

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

/**
 * 单道题的解析项。
 */
@Serializable
data class SolutionItem(
    val index: Int,
    val question: Question,
    /** 作答的原始 JSON */
    val userAnswer: JsonElement? = null,
    val userLabel: String? = null,
    val result: Int,
    val timeSpent: Int = 0,
    val favorited: Boolean = false,
    val note: String? = null,
)
