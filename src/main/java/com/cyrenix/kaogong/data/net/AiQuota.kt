package com.cyrenix.kaogong.data.net

import kotlinx.serialization.Serializable

/** 今日用量 */
@Serializable
data class AiQuota(val dailyLimit: Int, val usedToday: Int, val remaining: Int)
