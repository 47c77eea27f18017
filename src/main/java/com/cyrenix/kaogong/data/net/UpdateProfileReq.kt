package com.cyrenix.kaogong.data.net

import kotlinx.serialization.Serializable

/** 更新个人资料请求，各字段均可省略。 */
@Serializable
data class UpdateProfileReq(
    val nickname: String? = null,
    val targetSubjectId: Long? = null,
)
