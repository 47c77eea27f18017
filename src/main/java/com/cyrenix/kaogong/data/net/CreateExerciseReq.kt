/*
 * Serializable request giving a subject and sheet type, with source and count optional and null by
 * default.
 */
package com.cyrenix.kaogong.data.net

import kotlinx.serialization.Serializable

@Serializable
data class CreateExerciseReq(
    val subjectId: Long,
    val sheetType: String,
    val sourceId: Long? = null,
    val count: Int? = null,
)
