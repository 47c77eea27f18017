/*
 * Renders the second block of Me tab rows: password change, update check, server settings and
 * logout. The password and logout rows only set their shared dialog flags to true, so the caller
 * shows and dismisses those dialogs. The update row calls into the view model, and the server row
 * navigates to the settings route.
 */
package com.cyrenix.kaogong.ui.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Logout
import androidx.compose.material.icons.filled.Dns
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.SystemUpdate
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.navigation.NavHostController
import com.cyrenix.kaogong.ui.nav.Routes

class MeTabSecondMenuGroup(
    private val vm: MeViewModel,
    private val nav: NavHostController,
    private val pwdDlg: MutableState<Boolean>,
    private val logoutDlg: MutableState<Boolean>
) {
    @Composable operator fun ColumnScope.invoke() {
        MenuItem(Icons.Filled.Lock, "修改密码") { pwdDlg.value = true }
        // The version text is a fixed literal here, not a value read at run time.
        MenuItem(Icons.Filled.SystemUpdate, "检查更新", "v0.1.0") { vm.checkUpdate() }
        MenuItem(Icons.Filled.Dns, "服务器设置（测试版）") { nav.navigate(Routes.SETTINGS) }
        MenuItem(Icons.AutoMirrored.Filled.Logout, "退出登录") { logoutDlg.value = true }
    }
}
