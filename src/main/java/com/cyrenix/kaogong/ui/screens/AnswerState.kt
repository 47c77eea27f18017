/*
 * Tracks one question's answer: chosen option indices, free text, a mark flag and accumulated
 * time. answered and toJson branch on q.isObjective, reading only choices or only text. from
 * rebuilds the state from a server echo shaped like toJson's output, {"choices": [...]} or
 * {"text": ...}.
 */
package com.cyrenix.kaogong.ui.screens

import com.cyrenix.kaogong.data.net.Question
import com.cyrenix.kaogong.data.net.UserAnswerView
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.add
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray

/** 每题作答状态。 */
data class AnswerState(
    val choices: Set<Int> = emptySet(),  // 选择题：已选选项序号
    val text: String = "",               // 简答：文本
    val marked: Boolean = false,
    val timeSpent: Int = 0,              // 该题累计耗时
) {
    /** 是否已作答。 */
    fun answered(q: Question): Boolean =
        if (q.isObjective) choices.isNotEmpty() else text.isNotBlank()

    /** 取该题待提交的 answer（客观题 {choices}，简答 {text}；未作答为 null）。 */
    fun toJson(q: Question): JsonElement? = when {
        q.isObjective && choices.isNotEmpty() -> buildJsonObject {
            // Sorted so the output does not depend on click order: {3, 1} is sent as [1, 3].
            putJsonArray("choices") { choices.sorted().forEach { add(it) } }
        }
        // Whitespace-only text counts as unanswered and yields null.
        !q.isObjective && text.isNotBlank() -> buildJsonObject { put("text", text) }
        else -> null
    }

    companion object {
        /** 由后端回显还原作答态。 */
        fun from(v: UserAnswerView?): AnswerState {
            // No echo means a fresh state that is unanswered, unmarked and has zero time.
            if (v == null) return AnswerState()
            val a = v.answer
            // Non-integer primitives are dropped and duplicates merge, so [2, "x", 2] gives {2}.
            val choices = (a as? JsonObject)
                ?.get("choices")?.let { it as? JsonArray }
                ?.mapNotNull { it.jsonPrimitive.intOrNull }
                ?.toSet() ?: emptySet()
            val text = (a as? JsonObject)
                ?.get("text")?.let { it as? JsonPrimitive }?.contentOrNull ?: ""
            return AnswerState(choices, text, v.marked, v.timeSpent)
        }
    }
}
