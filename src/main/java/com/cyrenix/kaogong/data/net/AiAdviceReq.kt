/*
 * A kotlinx-serializable value holding a single subject id as a Long.
 */
package com.cyrenix.kaogong.data.net

import kotlinx.serialization.Serializable

@Serializable
data class AiAdviceReq(val subjectId: Long)
