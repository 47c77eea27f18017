package com.cyrenix.kaogong

import android.os.Looper
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import com.cyrenix.kaogong.data.net.LoginReq
import com.cyrenix.kaogong.data.net.RegisterReq
import com.cyrenix.kaogong.data.net.apiCall
import com.cyrenix.kaogong.data.session.SessionStore
import com.cyrenix.kaogong.stub.StubServer
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Starts the backend stand-in on loopback and points the app at it through its own server setting. */
@RunWith(RobolectricTestRunner::class)
abstract class AppTestBase {
    @get:Rule val ui = createEmptyComposeRule()
    val stub = StubServer()
    val c get() = App.c
    private var scenario: ActivityScenario<MainActivity>? = null
    /** On a phone an uncaught exception on the main thread ends the app: here it fails the test. */
    private val crashes = mutableListOf<Throwable>()

    @Before fun startStub() {
        Thread.currentThread().setUncaughtExceptionHandler { _, e -> crashes += e }
        val port = stub.start(0)
        runBlocking { c.session.setServerOverride("http://127.0.0.1:$port/") }
    }

    @After fun stopStub() {
        scenario?.close()
        stub.stop()
        assertEquals(emptyList<Throwable>(), crashes)
    }

    fun launch(): ActivityScenario<MainActivity> = ActivityScenario.launch(MainActivity::class.java).also { scenario = it; idle() }

    /** Registers through the app's API and keeps the tokens, as a logged-in user's session. */
    fun signUp(phone: String = "13800000001", password: String = "secret1") = runBlocking {
        val t = runCatching { apiCall { c.api.register(RegisterReq(phone, password, null, null)) } }
            .getOrElse { apiCall { c.api.login(LoginReq(phone, password)) } }
        c.session.saveTokens(SessionStore.Tokens(t.accessToken, t.refreshToken, t.userId))
    }

    /** Robolectric's main looper is paused: pump it while background work (HTTP, Room) finishes. */
    fun idle(rounds: Int = 30) = repeat(rounds) {
        shadowOf(Looper.getMainLooper()).idle()
        ui.waitForIdle()
        Thread.sleep(10)
    }

    /** Waits until [text] shows, pumping the main looper. */
    fun see(text: String, substring: Boolean = false): SemanticsNodeInteraction {
        repeat(300) {
            if (ui.onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty())
                return ui.onAllNodesWithText(text, substring)[0]
            idle(1)
        }
        throw AssertionError("not shown: $text")
    }

    fun tap(text: String, substring: Boolean = false) { see(text, substring).performClick(); idle() }
    fun type(label: String, text: String) { ui.onNodeWithText(label).performTextInput(text); idle(2) }
}
