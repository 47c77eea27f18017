/*
 * Serializable response holding a single field, an exercise identifier as a Long.
 */
package com.cyrenix.kaogong.data.net

import kotlinx.serialization.Serializable

@Serializable
data class CreateExerciseResp(val exerciseId: Long)
