/*
 * Builds the app's navigation graph and decides where it starts. The start route follows the
 * session's loggedIn flow, and every route maps to one screen, with typed arguments read from the
 * back stack entry. A collector that runs for the whole composition watches sessionExpired, clears
 * the back stack to the login route and shows the message in the Scaffold's snackbar. Each
 * argument name declared below must match a placeholder in the matching Routes pattern, or reading
 * it fails.
 */
package com.cyrenix.kaogong.ui.nav

import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.navigation.NavHostController
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import androidx.navigation.navArgument
import com.cyrenix.kaogong.App
import com.cyrenix.kaogong.ui.screens.AiChatScreen
import com.cyrenix.kaogong.ui.screens.AnnouncementScreen
import com.cyrenix.kaogong.ui.screens.ExerciseScreen
import com.cyrenix.kaogong.ui.screens.HistoryScreen
import com.cyrenix.kaogong.ui.screens.LoginScreen
import com.cyrenix.kaogong.ui.screens.MainScreen
import com.cyrenix.kaogong.ui.screens.PapersScreen
import com.cyrenix.kaogong.ui.screens.QuestionListScreen
import com.cyrenix.kaogong.ui.screens.ReportScreen
import com.cyrenix.kaogong.ui.screens.SettingsScreen
import com.cyrenix.kaogong.ui.screens.SolutionScreen

/**
 * Formats the exercise route from the id, so callers don't build the route string by hand.
 */
fun NavHostController.openExercise(id: Long) = navigate(Routes.exercise(id))

@Composable
fun AppNav() {
    val nav = rememberNavController()
    val session = App.c.session
    val loggedIn by session.loggedIn.collectAsState()
    // 会话失效时 → 回到登录页并提示
    val snackbarHostState = remember { SnackbarHostState() }
    // The Unit key starts this collector once and keeps it for the composition's lifetime.
    // Navigation comes before showSnackbar because showSnackbar suspends until the snackbar is
    // dismissed.
    LaunchedEffect(Unit) {
        // popUpTo(0) with inclusive removes every entry, so Back cannot return to screens opened
        // before the session expired.
        session.sessionExpired.collect { msg ->
            nav.navigate(Routes.LOGIN) { popUpTo(0) { inclusive = true } }
            snackbarHostState.showSnackbar(msg)
        }
    }
    Scaffold(snackbarHost = { SnackbarHost(snackbarHostState) }) { _ ->
    // 初始目的地跟随 loggedIn 的值
    val start = when (loggedIn) {
        // Only true starts at MAIN; false and any other value fall to LOGIN.
        true -> Routes.MAIN
        else -> Routes.LOGIN
    }
    NavHost(nav, start) {
        // After login, the whole stack is cleared, so Back from MAIN cannot reopen the login
        // screen.
        composable(Routes.LOGIN) { LoginScreen({ nav.navigate(Routes.MAIN) { popUpTo(0) { inclusive = true } } }) }
        composable(Routes.MAIN) { MainScreen(nav) }
        // The !! on arguments relies on the declared navArgument always filling the bundle.
        composable(Routes.EXERCISE, arguments = listOf(navArgument("id") { type = NavType.LongType })) { e ->
            ExerciseScreen(e.arguments!!.getLong("id"), nav)
        }
        composable(Routes.REPORT, arguments = listOf(navArgument("id") { type = NavType.LongType })) { e ->
            ReportScreen(e.arguments!!.getLong("id"), nav)
        }
        // With the defaults, a route that gives only id opens with onlyWrong false and start index
        // 0.
        composable(Routes.SOLUTION, arguments = listOf(
            navArgument("id") { type = NavType.LongType },
            navArgument("onlyWrong") { type = NavType.BoolType; defaultValue = false },
            navArgument("start") { type = NavType.IntType; defaultValue = 0 },
        )) { e ->
            val a = e.arguments!!
            SolutionScreen(a.getLong("id"), a.getBoolean("onlyWrong"), a.getInt("start"), nav)
        }
        // StringType is non-nullable here, so the !! on getString relies on the route always
        // carrying kind.
        composable(Routes.QUESTION_LIST, arguments = listOf(navArgument("kind") { type = NavType.StringType })) { e ->
            QuestionListScreen(e.arguments!!.getString("kind")!!, nav)
        }
        composable(Routes.PAPERS, arguments = listOf(navArgument("type") { type = NavType.StringType })) { e ->
            PapersScreen(e.arguments!!.getString("type")!!, nav)
        }
        composable(Routes.HISTORY) { HistoryScreen(nav) }
        // A default of -1 marks an id as absent, and takeIf { it > 0 } turns it into null. For
        // example, an omitted conv gives -1, which becomes null, while conv=7 stays 7. mode is
        // nullable and is passed through unchanged.
        composable(Routes.AI_CHAT, arguments = listOf(
            navArgument("conv") { type = NavType.LongType; defaultValue = -1L },
            navArgument("questionId") { type = NavType.LongType; defaultValue = -1L },
            navArgument("exerciseId") { type = NavType.LongType; defaultValue = -1L },
            navArgument("mode") { type = NavType.StringType; nullable = true; defaultValue = null },
        )) { e ->
            val a = e.arguments!!
            AiChatScreen(
                a.getLong("conv").takeIf { it > 0 },
                a.getLong("questionId").takeIf { it > 0 },
                a.getLong("exerciseId").takeIf { it > 0 },
                a.getString("mode"),
                nav,
            )
        }
        composable(Routes.SETTINGS) { SettingsScreen(nav) }
        composable(Routes.ANNOUNCEMENT, arguments = listOf(navArgument("id") { type = NavType.LongType })) { e ->
            AnnouncementScreen(e.arguments!!.getLong("id"), nav)
        }
    }
    } // Scaffold
}
