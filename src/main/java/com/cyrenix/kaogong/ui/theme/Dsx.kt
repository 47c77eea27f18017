/*
 * Holds the app's fixed palette as Compose Color constants in one object, grouped by use; the
 * theme file maps several of them into the Material color scheme and text styles.
 */
package com.cyrenix.kaogong.ui.theme

import androidx.compose.ui.graphics.Color

/**
 * 应用配色。
 */
object Dsx {
    // 品牌色
    val Brand = Color(0xFF2F6BFF)
    /**
     * Light tint paired with Brand, used as primaryContainer with Brand as the content color on
     * top of it.
     */
    val BrandLight = Color(0xFFEAF0FF)

    // 背景
    val Bg = Color(0xFFF5F6F8)

    // 卡片
    val Card = Color.White

    // 文字
    val Text = Color(0xFF1F2533)
    val TextSecondary = Color(0xFF6B7385)
    val TextHint = Color(0xFFA2A9B8)

    // 分割线
    val Divider = Color(0xFFEDEFF3)

    // 答题反馈：对 / 错 / 半对
    val Correct = Color(0xFF16A34A)
    val CorrectBg = Color(0xFFE8F7EE)
    val Wrong = Color(0xFFE5484D)
    val WrongBg = Color(0xFFFDECEC)
    val Partial = Color(0xFFF59E0B)
    val Warn = Color(0xFFFF8A00)
}
