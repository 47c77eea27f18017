/*
 * Serializable token response whose four fields must all be present to decode.
 */
package com.cyrenix.kaogong.data.net

import kotlinx.serialization.Serializable

@Serializable
data class TokenResp(
    val accessToken: String,
    val refreshToken: String,
    val expiresIn: Long,
    val userId: Long
)
