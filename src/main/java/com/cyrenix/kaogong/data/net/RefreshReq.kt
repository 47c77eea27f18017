/*
 * Serializable holder of exactly one required, non-null refreshToken string.
 */
package com.cyrenix.kaogong.data.net

import kotlinx.serialization.Serializable

@Serializable
data class RefreshReq(val refreshToken: String)
