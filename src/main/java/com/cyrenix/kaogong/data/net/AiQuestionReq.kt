/*
 * Serializable payload pairing a question id with a required mode and an optional exercise id.
 */
package com.cyrenix.kaogong.data.net

import kotlinx.serialization.Serializable

@Serializable
data class AiQuestionReq(val questionId: Long, val exerciseId: Long? = null, val mode: String)
