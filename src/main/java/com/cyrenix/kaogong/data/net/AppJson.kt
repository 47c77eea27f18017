package com.cyrenix.kaogong.data.net

import kotlinx.serialization.json.Json

/** 全局 Json：忽略未知字段；默认值字段不写出（如 LoginReq.device） */
val appJson = Json {
    ignoreUnknownKeys = true
    encodeDefaults = false
    explicitNulls = false
}
