/*
 * Serializable conversation record; its nullable fields default to null, so inputs lacking them
 * still decode.
 */
package com.cyrenix.kaogong.data.net

import kotlinx.serialization.Serializable

@Serializable
data class AiConversation(
    val id: Long,
    val mode: String,
    val questionId: Long? = null,
    val exerciseId: Long? = null,
    val title: String,
    val updatedAt: String? = null,
)
