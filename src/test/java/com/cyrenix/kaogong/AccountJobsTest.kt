/*
 * Drives the real activity through account flows against the stub server: registering with input
 * checks, restoring a saved session and refreshing or losing its tokens, profile edits and the
 * update check, password change and logout, and the server address setting. Each step acts on the
 * UI and then waits for an expected text with see, which polls. Session state is checked directly
 * through App.c. The private helpers differ in how they find a node, and go and loginButton first
 * let any pending snackbar time out.
 */
package com.cyrenix.kaogong

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import com.cyrenix.kaogong.data.net.Network
import com.cyrenix.kaogong.data.session.SessionStore
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class AccountJobsTest : AppTestBase() {
    /**
     * performTextReplacement overwrites the text, unlike type, which appends, so a rejected value
     * can be corrected in place.
     */
    private fun put(label: String, text: String) { ui.onNodeWithText(label).performTextReplacement(text); idle(2) }
    /**
     * onNode needs exactly one matching node, so this only works where a single editable field is
     * on screen, such as the nickname dialog or the server setting.
     */
    private fun field(text: String) { ui.onNode(hasSetTextAction()).performTextReplacement(text); idle(2) }
    /** Lets a shown snackbar time out, then taps an item below the fold of the small default display. */
    private fun go(text: String) { ui.mainClock.advanceTimeBy(5000); see(text).performScrollTo().performClick(); idle() }
    /**
     * Several nodes can read 登录; the last one is the one tapped.
     */
    private fun loginButton() { ui.mainClock.advanceTimeBy(5000); ui.onAllNodesWithText("登录").onLast().performScrollTo().performClick(); idle() }
    private fun back() { ui.onNodeWithContentDescription("返回").performClick(); idle() }

    @Test fun launchAtLoginRegisterAndMainTabs() {
        launch()
        see("大师兄考公")
        tap("注册")
        type("手机号", "12345"); type("密码", "secret1"); type("昵称", "小明")
        // 12345 is not 11 digits, so after the privacy prompt is accepted the first submission
        // must show the phone error.
        go("注册并登录")
        tap("同意并继续")
        see("请输入正确的 11 位手机号")
        // With the phone fixed, a 3-character password moves the failure on to the length check.
        put("手机号", "13800000009"); put("密码", "123")
        go("注册并登录")
        see("密码长度为 6-32 位")
        put("密码", "secret1")
        go("注册并登录")
        see("今日做题")
        // Accepting the privacy prompt during registration must be persisted in the session.
        assertTrue(c.session.privacyAgreed.value)
        tap("AI"); see("今日免费次数 剩余", substring = true)
        tap("我的"); see("小明"); see("13800000009")
        tap("练习"); see("今日做题")
    }

    @Test fun savedSessionOpensMainRefreshesExpiredTokenAndRevokedReturnsToLogin() {
        // Tokens expire one second after signUp, so the sleep below makes the next request refresh
        // them.
        stub.tokenLifetimeSeconds = 1
        signUp()
        // load reads back the tokens just saved, so the app launches already logged in.
        runBlocking { c.session.load() }
        launch()
        see("今日做题")
        val old = c.session.tokens!!.access
        Thread.sleep(1100)
        tap("我的"); see("13800000001")
        assertNotEquals(old, c.session.tokens!!.access)
        // A revoked pair cannot be refreshed, so the next request must drop the session and return
        // to the login screen.
        runBlocking { c.session.saveTokens(SessionStore.Tokens("revoked", "revoked", 0)) }
        tap("AI")
        see("请先登录"); see("大师兄考公")
        assertNull(c.session.tokens)
    }

    @Test fun profileSubjectNicknameAndUpdateCheck() {
        signUp(); launch(); tap("我的")
        see("13800000001"); see("未设置")
        // Answers one question of ten and submits, so the profile count that follows reads 1.
        tap("练习"); go("按题量加练"); tap("10 题"); tap("从容"); tap("交卷"); ui.onAllNodesWithText("交卷")[1].performClick()
        see("练习报告"); back(); tap("我的"); see("1")
        tap("备考科目"); see("选择备考科目"); tap("申论")
        see("申论")
        assertEquals(2L, c.session.subjectId.value)
        // A blank nickname must be rejected before anything is saved.
        tap("考生0001"); field(" "); tap("保存"); see("昵称不能为空")
        tap("考生0001"); field("小红"); tap("保存"); see("已保存"); see("小红")
        go("检查更新"); see("发现新版本 0.2.0"); see("新增资料分析专项练习", substring = true)
        tap("以后再说")
    }

    @Test fun changePasswordLogInAgainAndLogOut() {
        signUp(); launch(); tap("我的"); go("修改密码")
        type("原密码", "wrong11"); type("新密码（6-32 位）", "12345"); tap("确定")
        see("新密码长度为 6-32 位")
        put("新密码（6-32 位）", "newpass1"); tap("确定"); see("原密码错误")
        put("原密码", "secret1"); tap("确定")
        see("密码已修改，请重新登录"); see("每天进步一点点，上岸就在前方")
        type("手机号", "13800000001"); type("密码", "secret1"); loginButton(); tap("同意并继续")
        see("手机号或密码错误")
        put("密码", "newpass1"); loginButton()
        see("今日做题")
        tap("我的"); go("退出登录"); see("确定要退出当前账号吗？"); tap("退出")
        see("已退出登录"); see("大师兄考公")
        assertNull(c.session.tokens)
    }

    @Test fun serverSettingIsWhereRequestsGo() {
        signUp(); launch(); tap("我的"); go("服务器设置（测试版）")
        // The base setup points the session at the stub, and the settings field must show that
        // same address.
        val stubUrl = c.session.serverOverride!!
        see(stubUrl)
        // The update check below fails at this address, which shows that requests follow the saved
        // setting.
        field("http://127.0.0.1:1/"); tap("保存"); see("已保存")
        back(); go("检查更新"); see("网络连接失败，请检查网络")
        go("服务器设置（测试版）"); tap("恢复默认"); see(Network.DEFAULT_BASE_URL)
        assertNull(c.session.serverOverride)
        // Restoring the stub address makes the next update check succeed again.
        field(stubUrl); tap("保存"); back()
        go("检查更新"); see("发现新版本 0.2.0")
    }
}
