/*
 * Serializable login payload of phone and password, with an optional device defaulting to null.
 */
package com.cyrenix.kaogong.data.net

import kotlinx.serialization.Serializable

@Serializable
data class LoginReq(val phone: String, val password: String, val device: String? = null)
