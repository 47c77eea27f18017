/*
 * Serializable record pairing a question id with its index, integer result and a marked flag that
 * defaults to false.
 */
package com.cyrenix.kaogong.data.net

import kotlinx.serialization.Serializable

@Serializable
data class CardItem(
    val questionId: Long,
    val index: Int,
    val result: Int,
    val marked: Boolean = false,
)
