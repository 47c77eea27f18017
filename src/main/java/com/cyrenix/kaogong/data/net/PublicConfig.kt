package com.cyrenix.kaogong.data.net

import kotlinx.serialization.Serializable

/**
 * 公开配置：闪屏一言 + 政策链接 + AI 开关与每日上限。
 */
@Serializable
data class PublicConfig(
    val splashText: String = "",
    val userAgreementUrl: String = "",
    val privacyPolicyUrl: String = "",
    val aiEnabled: Boolean = true,
    val aiDailyLimit: Int = 0,
)
