/*
 * A kotlinx-serializable value wrapping one required content string.
 */
package com.cyrenix.kaogong.data.net

import kotlinx.serialization.Serializable

@Serializable
data class AiFollowReq(val content: String)
