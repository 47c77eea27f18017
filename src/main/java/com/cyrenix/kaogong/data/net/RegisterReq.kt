/*
 * Serializable holder of required phone and password; nickname and device default to null when
 * absent.
 */
package com.cyrenix.kaogong.data.net

import kotlinx.serialization.Serializable

@Serializable
data class RegisterReq(
    val phone: String,
    val password: String,
    val nickname: String? = null,
    val device: String? = null
)
