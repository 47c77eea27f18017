/*
 * Serializable record pairing an id and name with total, correct and accuracy figures.
 */
package com.cyrenix.kaogong.data.net

import kotlinx.serialization.Serializable

@Serializable
data class KeypointResult(
    val id: Long,
    val name: String,
    val total: Int,
    val correct: Int,
    val accuracy: Double
)
