package com.cyrenix.kaogong.data.net

import kotlinx.serialization.Serializable

/** 评分 */
@Serializable
data class AiRateReq(val rating: Int)
