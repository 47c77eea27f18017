/*
 * Serializable request body pairing a feedback category with its free-text content.
 */
package com.cyrenix.kaogong.data.net

import kotlinx.serialization.Serializable

@Serializable
data class FeedbackReq(
    val category: String,
    val content: String,
)
