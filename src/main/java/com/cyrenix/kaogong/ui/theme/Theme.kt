/*
 * Builds a light Material 3 color scheme and a typography scale from the Dsx palette, then applies
 * both through DsxTheme, which wraps its content in MaterialTheme. Both values are private
 * top-level vals created once, so every DsxTheme call shares the same instances. Screens read them
 * through MaterialTheme.colorScheme and MaterialTheme.typography.
 */
package com.cyrenix.kaogong.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Typography
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

/**
 * Roles not set here, such as tertiary, keep lightColorScheme's defaults. Secondary reuses the
 * orange Warn color rather than a tint of Brand.
 */
private val colors = lightColorScheme(
    primary = Dsx.Brand,
    onPrimary = Color.White,
    primaryContainer = Dsx.BrandLight,
    onPrimaryContainer = Dsx.Brand,

    secondary = Dsx.Warn,

    background = Dsx.Bg,
    onBackground = Dsx.Text,
    surface = Color.White,        // 白卡
    onSurface = Dsx.Text,
    surfaceVariant = Color(0xFFF1F3F7),
    onSurfaceVariant = Dsx.TextSecondary,

    error = Dsx.Wrong,
    outline = Color(0xFFD9DDE5),
    outlineVariant = Dsx.Divider,
)

/**
 * 字体阶梯。
 */
private val typography = Typography(
    titleLarge = TextStyle(
        fontWeight = FontWeight.SemiBold,
        fontSize = 20.sp,
        color = Dsx.Text,
    ),
    titleMedium = TextStyle(
        fontWeight = FontWeight.SemiBold,
        fontSize = 17.sp,
        color = Dsx.Text,
    ),
    titleSmall = TextStyle(
        fontWeight = FontWeight.Medium,
        fontSize = 15.sp,
        color = Dsx.Text,
    ),
    bodyLarge = TextStyle(
        fontSize = 17.sp,
        color = Dsx.Text,
        lineHeight = 28.sp,
    ),
    bodyMedium = TextStyle(
        fontSize = 15.sp,
        color = Dsx.Text,
        lineHeight = 23.sp,
    ),
    bodySmall = TextStyle(
        fontSize = 13.sp,
        color = Dsx.TextSecondary,
        lineHeight = 19.sp,
    ),
    labelLarge = TextStyle(
        fontWeight = FontWeight.Medium,
        fontSize = 15.sp,
    ),
    labelMedium = TextStyle(
        fontWeight = FontWeight.Medium,
        fontSize = 13.sp,
    ),
    labelSmall = TextStyle(
        fontSize = 11.sp,
        color = Dsx.TextSecondary,
    ),
)

/**
 * Material components only pick up these colors and styles when they sit inside this call; outside
 * it they use the library defaults.
 */
@Composable
fun DsxTheme(content: @Composable () -> Unit) {
    MaterialTheme(
        colorScheme = colors,
        typography = typography,
        content = content,
    )
}
