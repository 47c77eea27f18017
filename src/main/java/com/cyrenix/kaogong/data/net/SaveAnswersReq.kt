/*
 * Serializable request body holding an optional elapsed time and a list of answers.
 */
package com.cyrenix.kaogong.data.net

import kotlinx.serialization.Serializable

/**
 * Both fields have defaults, so an empty JSON object decodes.
 */
@Serializable
data class SaveAnswersReq(
    val elapsedSeconds: Int? = null,
    val answers: List<AnswerItem> = emptyList(),
)
