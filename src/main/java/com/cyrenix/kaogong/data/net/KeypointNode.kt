/*
 * A serializable keypoint tree: children nest recursively, and fields with defaults may be left
 * out of the decoded input.
 */
package com.cyrenix.kaogong.data.net

import kotlinx.serialization.Serializable

/**
 * Missing nullable counts decode as null, not zero.
 */
@Serializable
data class KeypointNode(
    val id: Long,
    val parentId: Long? = null,
    val name: String,
    val level: Int = 1,
    val questionCount: Int = 0,
    val answerCount: Int? = null,
    val correctCount: Int? = null,
    val capacity: Int? = null,
    val children: List<KeypointNode> = emptyList(),
)
