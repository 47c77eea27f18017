/*
 * Holds one exam question decoded by kotlinx.serialization, where defaults let absent fields
 * decode, and derives from its numeric type whether it can be auto-graded.
 */
package com.cyrenix.kaogong.data.net

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

/** 题目 */
@Serializable
data class Question(
    val id: Long,
    val type: Int,
    val typeName: String = "",
    val stem: String,
    val options: List<String> = emptyList(),
    val material: Material? = null,
    val difficulty: Int = 3,
    val source: String? = null,
    // 答题判定
    val correctAnswer: JsonObject? = null,
    val correctLabel: String? = null,    // 正确选项文本
    val solution: String? = null,        // 解析
    // 知识点
    val keypoints: List<IdName>? = null,
    val stats: QStats? = null,
    // 所属科目名（收藏列表的标签行用）
    val subjectName: String = "",
) {
    /**
     * Getter-only, so it is recomputed on each read and never serialized; type 3, for example,
     * yields false.
     */
    val isObjective get() = type == 1 || type == 2 || type == 5 // 可客观判题
    /**
     * Type 2 is also in the set above, so every multi-answer question counts as objective.
     */
    val isMulti get() = type == 2
}
