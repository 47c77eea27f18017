/*
 * Serializable pairing of a numeric id with its string content.
 */
package com.cyrenix.kaogong.data.net

import kotlinx.serialization.Serializable

@Serializable
data class Material(
    val id: Long,
    val content: String
)
