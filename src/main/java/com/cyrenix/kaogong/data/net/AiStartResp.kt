package com.cyrenix.kaogong.data.net

import kotlinx.serialization.Serializable

/** 开始对话的响应：会话ID + 消息 */
@Serializable
data class AiStartResp(val conversationId: Long, val message: AiMsg)
