/*
 * Holds one serializable message with a role and content; any field with a default may be missing
 * from decoded input and takes that default.
 */
package com.cyrenix.kaogong.data.net

import kotlinx.serialization.Serializable

@Serializable
data class AiMsg(
    val id: Long,
    val role: String,
    val content: String,
    val cached: Boolean = false,
    val rating: Int? = null,
    val reviewStatus: String = "NONE",
    val createdAt: String? = null
)
