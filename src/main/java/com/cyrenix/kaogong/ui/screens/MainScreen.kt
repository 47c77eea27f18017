package com.cyrenix.kaogong.ui.screens

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.consumeWindowInsets
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AutoAwesome
import androidx.compose.material.icons.filled.EditNote
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.outlined.AutoAwesome
import androidx.compose.material.icons.outlined.EditNote
import androidx.compose.material.icons.outlined.Person
import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.NavigationBarItemDefaults
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.navigation.NavHostController
import com.cyrenix.kaogong.ui.theme.Dsx

private val tabs = listOf(
    TabItem("practice", "练习", Icons.Outlined.EditNote, Icons.Filled.EditNote),
    TabItem("ai", "AI", Icons.Outlined.AutoAwesome, Icons.Filled.AutoAwesome),
    TabItem("me", "我的", Icons.Outlined.Person, Icons.Filled.Person),
)

/** 主页：底部 Tab（练习 / AI / 我的） */
@Composable
fun MainScreen(nav: NavHostController) {
    var tab by rememberSaveable { mutableStateOf(tabs.first().key) }
    Scaffold(
        bottomBar = {
            NavigationBar(containerColor = Color.White) {
                tabs.forEach { t ->
                    val sel = tab == t.key
                    NavigationBarItem(
                        selected = sel,
                        onClick = { tab = t.key },
                        icon = { Icon(if (sel) t.selectedIcon else t.icon, null) },
                        label = { Text(t.label) },
                        colors = NavigationBarItemDefaults.colors(
                            selectedIconColor = Dsx.Brand, selectedTextColor = Dsx.Brand,
                            indicatorColor = Dsx.BrandLight,
                            unselectedIconColor = Dsx.TextSecondary, unselectedTextColor = Dsx.TextSecondary,
                        ),
                    )
                }
            }
        },
        // 各 Tab 自己处理状态栏
        contentWindowInsets = WindowInsets(0, 0, 0, 0),
        containerColor = Dsx.Bg,
    ) { pad ->
        Box(Modifier.padding(pad).consumeWindowInsets(pad)) {
            when (tab) {
                "practice" -> PracticeTab(nav)
                "ai" -> AiTab(nav)
                else -> MeTab(nav)
            }
        }
    }
}
