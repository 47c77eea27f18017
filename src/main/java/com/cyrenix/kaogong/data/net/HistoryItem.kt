/*
 * Serializable record of one sheet's status and question count; correctCount, score and both
 * timestamps default to null, so decoded data may leave them out.
 */
package com.cyrenix.kaogong.data.net

import kotlinx.serialization.Serializable

@Serializable
data class HistoryItem(
    val id: Long,
    val name: String,
    val sheetType: String,
    val status: Int,
    val questionCount: Int,
    val correctCount: Int? = null,
    val score: Double? = null,
    val createdAt: String? = null,
    val submittedAt: String? = null,
)
