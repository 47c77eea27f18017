/*
 * Draws the trailing eye icon of a password field: the open eye (described 隐藏密码) when the text is
 * shown, else the crossed-out eye (显示密码). It takes no clicks itself.
 */
package com.cyrenix.kaogong.ui.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material.icons.filled.VisibilityOff
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import com.cyrenix.kaogong.ui.theme.Dsx

/** 密码框尾部的显示/隐藏图标 */
@Composable
fun PasswordToggleIcon(shown: Boolean) {
    Icon(
        if (shown) Icons.Filled.Visibility else Icons.Filled.VisibilityOff,
        contentDescription = if (shown) "隐藏密码" else "显示密码",
        tint = Dsx.TextSecondary,
    )
}
