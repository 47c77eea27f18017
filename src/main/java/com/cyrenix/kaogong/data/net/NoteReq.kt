package com.cyrenix.kaogong.data.net

import kotlinx.serialization.Serializable

/** 笔记请求体：{ "content": "..." } */
@Serializable
data class NoteReq(
    val content: String,
)
