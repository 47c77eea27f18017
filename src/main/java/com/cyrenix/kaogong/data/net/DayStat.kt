/*
 * Serializable record pairing a day string with integer counts of questions, correct answers and
 * minutes.
 */
package com.cyrenix.kaogong.data.net

import kotlinx.serialization.Serializable

@Serializable
data class DayStat(
    val day: String,
    val questions: Int,
    val correct: Int,
    val minutes: Int,
)
