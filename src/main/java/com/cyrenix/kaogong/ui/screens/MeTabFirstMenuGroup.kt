/*
 * Renders the first block of rows on the Me tab: the exam subject, practice history, the
 * wrong-question book and favourites. Each row hands MenuItem an icon, a label, sometimes a third
 * text argument, and a click lambda. It keeps no state of its own. The subject row only sets the
 * shared subjectDlg flag so the caller can show its dialog, while the other rows navigate through
 * nav.
 */
package com.cyrenix.kaogong.ui.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ErrorOutline
import androidx.compose.material.icons.filled.History
import androidx.compose.material.icons.filled.School
import androidx.compose.material.icons.filled.StarBorder
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.navigation.NavHostController
import com.cyrenix.kaogong.data.net.Profile
import com.cyrenix.kaogong.ui.nav.Routes

class MeTabFirstMenuGroup(
    private val profile: Profile?,
    private val nav: NavHostController,
    private val subjectDlg: MutableState<Boolean>
) {
    /**
     * An operator extension on ColumnScope, so a caller inside a Column can invoke the instance
     * like a function, as in group().
     */
    @Composable operator fun ColumnScope.invoke() {
        // A null profile or a null subject name shows the placeholder text instead.
        MenuItem(Icons.Filled.School, "备考科目", profile?.targetSubjectName ?: "未设置") { subjectDlg.value = true }
        MenuItem(Icons.Filled.History, "练习历史") { nav.navigate(Routes.HISTORY) }
        // This row and favourites share one questions route and differ only in the string passed
        // to Routes.questions.
        MenuItem(Icons.Filled.ErrorOutline, "错题本") { nav.navigate(Routes.questions("wrong")) }
        // A null profile or count shows 0, and toString turns a count such as 12L into "12".
        MenuItem(Icons.Filled.StarBorder, "我的收藏", (profile?.favoriteCount ?: 0L).toString()) {
            nav.navigate(
                Routes.questions("favorite")
            )
        }
    }
}
