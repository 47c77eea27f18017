package com.cyrenix.kaogong.data.net

import kotlinx.serialization.Serializable

/** 版本检查结构化结果。 */
@Serializable
data class VersionInfo(
    val hasUpdate: Boolean,
    val force: Boolean = false,
    val versionCode: Int? = null,
    val versionName: String? = null,
    val downloadUrl: String? = null,
    val changelog: String? = null,
)
