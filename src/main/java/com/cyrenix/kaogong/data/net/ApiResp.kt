package com.cyrenix.kaogong.data.net

import kotlinx.serialization.Serializable

/** 服务端统一响应信封 */
@Serializable
data class ApiResp<T>(
    val code: Int,
    val message: String = "",
    val data: T? = null,
)
