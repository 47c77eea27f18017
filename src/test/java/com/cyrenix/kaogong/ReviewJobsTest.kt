/*
 * Tests for the answer-review screens. Each test builds a submitted exercise with direct calls
 * instead of the UI, then launches the app. It taps through the Chinese-labelled screens and
 * checks their texts. Some tests then read back the saved state with direct API calls. The helpers
 * below end each step with idle() so the next check sees the settled screen.
 */
package com.cyrenix.kaogong

import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.assertIsOff
import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import com.cyrenix.kaogong.data.net.AiFollowReq
import com.cyrenix.kaogong.data.net.apiCall
import com.cyrenix.kaogong.data.net.appJson
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test

/** Jobs 12–15, 19, 20: solutions, question actions, wrong book, favourites, AI tab and chat. */
class ReviewJobsTest : AppTestBase() {
    /** A submitted keypoint exercise (言语理解与表达): 1001 right (A), 1002 wrong (B), 1003 half right (A of AB). */
    private fun finished(): Long {
        signUp()
        return runBlocking {
            c.session.setSubject(1)
            val id = c.exercises.create(1, "KEYPOINT", 101)
            // Questions 1001–1003 get choices 0, 1, 0 in turn. For example, i = 2 and ch = 0 save
            // {"choices":[0]} for 1003. The 5 passed here matches the "用时 5 秒" that the solutions
            // test expects.
            listOf(0, 1, 0).forEachIndexed { i, ch ->
                c.exercises.saveLocal(id, 1001L + i, appJson.parseToJsonElement("""{"choices":[$ch]}"""), 5, false, 15)
            }
            // The returned id is what solutions(id, …) is later queried with.
            c.exercises.submit(id, 15).exerciseId
        }
    }

    /**
     * The history entry label must match the subject and exercise kind set up in finished().
     */
    private fun openReport() { tap("我的"); tap("练习历史"); tap("专题练习·言语理解与表达"); see("练习报告") }
    /** Taps [t] after scrolling it into view (scrolling pages, lists). */
    private fun tapS(t: String) { see(t).performScrollTo().performClick(); idle() }
    /** Waits for a snackbar message, then lets it time out so it covers nothing. */
    private fun msg(t: String) { see(t); ui.mainClock.advanceTimeBy(5_000); idle() }
    /**
     * Always acts on the first node with that description. Scrolling happens only when asked, for
     * targets below the fold.
     */
    private fun desc(d: String, scroll: Boolean = false) {
        ui.onAllNodesWithContentDescription(d)[0].apply { if (scroll) performScrollTo() }.performClick(); idle()
    }
    /**
     * Assumes the text field of the sheet or dialog now open is the first node that accepts text.
     */
    private fun field() = ui.onAllNodes(hasSetTextAction())[0]
    /**
     * Takes the first conversation returned. The list is ordered by latest update, so this is the
     * most recently active one.
     */
    private fun aiConv() = runBlocking { apiCall { c.api.aiConversations() }.first().id }

    @Test fun solutionsFromReportWithFavouriteNoteAndFeedback() {
        val id = finished()
        // Opens question 2, which is 1002, the wrongly answered one, so the "答错原因" entry is shown.
        launch(); openReport(); tap("2")
        see("第 2 / 3 题"); see("你的答案 "); see("正确答案 "); see("答错原因")
        see("用时 5 秒   全站作答 985 次，正确率 58.5%，易错项 C")
        see("“顶层设计”与“基层探索”是常见的对应表述", true); see("逻辑填空")
        desc("收藏"); msg("已收藏")
        tapS("写笔记"); field().performTextInput("注意搭配"); tap("保存")
        msg("笔记已保存"); see("注意搭配")
        // a blank note deletes the saved one
        tapS("编辑"); field().performTextClearance(); tap("保存")
        msg("笔记已保存"); see("写笔记"); see("记录解题思路或易错点，复习时更高效")
        // The submit button stays disabled while the feedback text is empty.
        desc("反馈纠错", true); see("提交").assertIsNotEnabled()
        field().performTextInput("解析有误"); tap("提交"); msg("感谢反馈，我们会尽快核实")
        desc("返回"); tapS("查看解析"); see("全部解析"); see("第 1 / 3 题")
        // Index 1 is question 1002. The favourite must persist, while the cleared note must come
        // back as null.
        val s = runBlocking { c.exercises.solutions(id, false) }[1]
        assertEquals(true to null, s.favorited to s.note)
    }

    @Test fun wrongBookSelectSheetRedoThenFavourites() {
        signUp(); launch()
        // The wrong book starts empty. finished() runs only after this, with the app already open.
        tap("我的"); tap("错题本"); see("暂无错题"); desc("返回")
        finished()
        tap("错题本"); see("根据“数字乡村建设", true)
        val boxes = ui.onAllNodes(isToggleable())
        // Trace: ticking item 1 leaves box 0 off. Ticking box 0 turns both on. Ticking box 0 again
        // turns item 1 off, so box 0 acts as select-all.
        boxes[1].performClick(); idle(); boxes[1].assertIsOn(); boxes[0].assertIsOff()
        boxes[0].performClick(); idle(); boxes[0].assertIsOn(); boxes[1].assertIsOn()
        boxes[0].performClick(); idle(); boxes[1].assertIsOff()
        tapS("查看解析"); see("正确答案 "); desc("收藏")
        tap("选中的错题重做"); see("错题重做")
        desc("返回"); desc("返回"); tapS("我的收藏")
        see("行测 · 片段阅读 · ", true)
        tapS("查看解析"); see("原文两个分句分别对应A", true)
        tap("全部开始重做"); see("收藏重做")
    }

    @Test fun aiTabAdviceFollowUpRatingAndOldConversation() {
        finished(); launch()
        // Both replies in this test spend one use each: the advice and the follow-up. That gives
        // 20 → 18 below.
        tap("AI"); see("今日免费次数 剩余 20/20"); see("还没有和 AI 老师的对话")
        tap("生成个性化学习建议"); see("你在「行测」共作答 3 题", true)
        // The send button is disabled until text is typed.
        ui.onAllNodesWithContentDescription("发送")[0].assertIsNotEnabled()
        type("输入你的问题", "逻辑填空怎么练"); desc("发送"); see("关于「逻辑填空怎么练」", true)
        // Only the teacher's two replies can be rated: the user's own message is not one of them.
        assertEquals(2, ui.onAllNodesWithContentDescription("有帮助").fetchSemanticsNodes().size)
        desc("有帮助"); desc("返回"); see("今日免费次数 剩余 18/20")
        // Messages run [user ask, advice, user follow-up, reply]. Index 1 is the advice, which the
        // first "有帮助" node rated as 1.
        assertEquals(1, runBlocking { apiCall { c.api.aiMessages(aiConv()) } }[1].rating)
        tap("学习建议·行测"); see("关于「逻辑填空怎么练」", true)
    }

    @Test fun aiChatFromSolutionShowsErrorAndQuotaNotice() {
        finished(); launch()
        openReport(); tap("2"); tapS("答错原因")
        see("我这道题为什么做错了？"); see("你选了 B，其中 B 是错误选项（试探）", true)
        val url = c.session.serverOverride
        // Points the app at another loopback address so the send fails and the network error text
        // appears. The setting is restored below.
        runBlocking { c.session.setServerOverride("http://127.0.0.1:9/") }
        type("输入你的问题", "为什么不选B"); desc("发送"); see("网络连接失败，请检查网络")
        runBlocking {
            c.session.setServerOverride(url)
            val id = aiConv()
            // Starting the chat used 1 reply, and the failed send reached no server. So 1 + 19 =
            // 20 uses exhaust the daily limit of 20 before the next send.
            repeat(19) { apiCall { c.api.aiFollow(id, AiFollowReq("再讲讲")) }.id }
        }
        type("输入你的问题", "答案是什么"); desc("发送")
        see("今日免费次数已用完"); see("开通会员可继续提问")
    }
}
