/*
 * Serializable holder for the old and new password strings, both required because neither has a
 * default.
 */
package com.cyrenix.kaogong.data.net

import kotlinx.serialization.Serializable

@Serializable
data class ChangePasswordReq(val oldPassword: String, val newPassword: String)
