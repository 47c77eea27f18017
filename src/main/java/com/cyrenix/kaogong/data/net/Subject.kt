/*
 * Serializable subject record; missing examType, sort or enabled decode to their default values.
 */
package com.cyrenix.kaogong.data.net

import kotlinx.serialization.Serializable

@Serializable
data class Subject(
    val id: Long,
    val code: String,
    val name: String,
    val examType: String = "",
    val sort: Int = 0,
    val enabled: Boolean = true
)
