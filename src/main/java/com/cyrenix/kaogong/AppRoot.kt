package com.cyrenix.kaogong

import androidx.compose.runtime.Composable
import com.cyrenix.kaogong.ui.nav.AppNav
import com.cyrenix.kaogong.ui.theme.DsxTheme

/** 应用根：主题 + 导航 */
@Composable
fun AppRoot() {
    DsxTheme { AppNav() }
}
