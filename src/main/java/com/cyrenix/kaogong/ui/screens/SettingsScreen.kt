/*
 * Lets the user edit the base URL that requests go to. The field starts from the session's
 * override, or from Network.DEFAULT_BASE_URL when none is set. The field is held in remembered
 * state together with a saved flag. The two buttons launch SettingsResetUrlAction and
 * SettingsSaveUrlAction in this screen's coroutine scope and hand them the session and both state
 * holders, so those actions decide what the session stores and when the 已保存 note appears.
 */
package com.cyrenix.kaogong.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.navigation.NavHostController
import com.cyrenix.kaogong.App
import com.cyrenix.kaogong.data.net.Network
import com.cyrenix.kaogong.ui.components.BackTopBar
import com.cyrenix.kaogong.ui.theme.Dsx
import kotlinx.coroutines.launch

/** 服务器设置（测试版）：覆盖后端地址 */
@Composable
fun SettingsScreen(nav: NavHostController) {
    val session = App.c.session
    // Because of remember this is read only on first composition; a later change to serverOverride
    // elsewhere does not refresh the field while the screen stays composed.
    val url = remember { mutableStateOf(session.serverOverride ?: Network.DEFAULT_BASE_URL) }
    // Any keystroke clears this flag, so 已保存 never stands beside text that differs from what was
    // saved.
    val saved = remember { mutableStateOf(false) }
    // The scope belongs to this screen, so leaving the screen cancels an action that is still
    // running.
    val scope = rememberCoroutineScope()
    // Back pops this destination off the navigation stack.
    Scaffold(topBar = { BackTopBar("服务器设置", { nav.popBackStack() }) }, containerColor = Dsx.Bg) { pad ->
        Column(
            Modifier.padding(pad).padding(12.dp).fillMaxWidth()
                .clip(RoundedCornerShape(12.dp)).background(Color.White).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Text("服务器地址", style = MaterialTheme.typography.titleSmall)
            Text("仅供测试使用，保存后之后的请求都发往此地址", style = MaterialTheme.typography.bodySmall)
            OutlinedTextField(
                value = url.value,
                onValueChange = { url.value = it; saved.value = false },
                modifier = Modifier.fillMaxWidth(),
                placeholder = { Text(Network.DEFAULT_BASE_URL) },
                singleLine = true,
            )
            // Shown only while saved is true, which happens once an action has set it and no edit
            // has been made since.
            if (saved.value) Text("已保存", style = MaterialTheme.typography.bodySmall, color = Dsx.Correct)
            Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                OutlinedButton(
                    onClick = { scope.launch { SettingsResetUrlAction(session, url, saved).run() } },
                    modifier = Modifier.weight(1f),
                ) { Text("恢复默认") }
                Button(
                    onClick = { scope.launch { SettingsSaveUrlAction(session, url, saved).run() } },
                    modifier = Modifier.weight(1f),
                ) { Text("保存") }
            }
        }
    }
}
