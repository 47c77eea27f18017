/*
 * Runs practice flows through the UI against the stub server on a 1600dp-tall display so long
 * pages fit. Tests switch the server override between the stub and a loopback address where
 * requests fail, to produce network errors and then retries. They use pass to move both the
 * Compose clock and the main looper's clock, which the timer, auto-advance and debounced answer
 * sync depend on. Pending answer counts are read straight from the Room DAO to check what has been
 * sent.
 */
package com.cyrenix.kaogong

import android.os.Looper
import androidx.compose.ui.test.assertHeightIsAtLeast
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.unit.dp
import com.cyrenix.kaogong.data.net.SaveAnswersReq
import com.cyrenix.kaogong.data.net.apiCall
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.time.Duration

/** Jobs 6–11, 16–18, 26: practice home, starting exercises, answering, report, papers, history, offline answers. */
@Config(qualifiers = "h1600dp")
class PracticeJobsTest : AppTestBase() {
    /**
     * Clicks the first of the nodes carrying this description.
     */
    private fun desc(d: String) { ui.onAllNodesWithContentDescription(d)[0].performClick(); idle() }
    /**
     * see waits for the text first; the index then picks among duplicates, such as the 交卷 confirm
     * button at index 1 in the dialog.
     */
    private fun nth(t: String, i: Int) { see(t); ui.onAllNodesWithText(t)[i].performClick(); idle() }
    /**
     * Polls up to 300 single idle rounds before failing.
     */
    private fun until(ok: () -> Boolean) { repeat(300) { if (ok()) return; idle(1) }; throw AssertionError("timed out") }
    /** Lets [ms] pass on both clocks: Compose's (auto-advance, animations) and the main looper's (timer, debounce). */
    private fun pass(ms: Long) { idle(); ui.mainClock.advanceTimeBy(ms); shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms)); idle() }
    /** Lets time pass until [ok]: the debounced sync starts only once the answer is saved in Room. */
    private fun later(ok: () -> Boolean) = until { pass(500); ok() }
    /**
     * Passing null removes the override.
     */
    private fun server(url: String?) = runBlocking { c.session.setServerOverride(url) }
    private fun pending(id: Long) = runBlocking { c.db.exerciseDao().pending(id) }.size

    @Test fun homeSubjectsStatsTreeAndAnnouncement() {
        signUp()
        val url = c.session.serverOverride
        // Launching offline shows the error, and tapping retry after the address is restored loads
        // the home page.
        server("http://127.0.0.1:9/"); launch(); see("网络连接失败，请检查网络")
        server(url); tap("重试")
        see("今日做题"); see("已连续打卡 0 天"); see("言语理解与表达"); see("已做 0 · 共 3 题"); see("逻辑填空")
        tap("进入"); see("公告"); see("置顶"); see("2025年度中央机关", true)
        desc("返回"); server("http://127.0.0.1:9/"); tap("申论"); see("网络连接失败，请检查网络")
        server(url); tap("重试"); see("归纳概括"); see("概括问题")
        assertEquals(2L, c.session.subjectId.value)
    }

    @Test fun quickPracticeAnswerMarkCardSubmitAndReport() {
        signUp(); launch()
        // pass(1000) moves the timer on by one second to 00:01.
        tap("按题量加练"); tap("10 题"); see("1/10"); pass(1000); see("用时 00:01")
        // Picking an option moves to the next question after a short delay, hence pass(300) before
        // checking the counter.
        tap("从容"); pass(300); see("2/10"); tap("探索"); pass(300); see("3/10")
        tap("数字乡村建设有助于农产品销售"); tap("数字乡村建设能让乡村共享城市公共服务资源")
        tap("标记"); see("已标记")
        tap("答题卡"); tap("5"); see("5/10")
        // Three of the ten questions are answered, so 7 remain unanswered.
        tap("交卷"); see("还有 7 题未作答，确定交卷吗？"); nth("交卷", 1)
        see("练习报告"); see("30%"); see("2/2"); see("1/1")
        tap("返回"); see("100.0%"); see("已做 2 · 共 2 题"); see("能力 100", true)
    }

    @Test fun keypointPracticeTextAnswerThenContinueUnfinished() {
        signUp(); launch()
        tap("申论"); see("归纳概括"); val url = c.session.serverOverride
        server("http://127.0.0.1:9/"); nth("专题练习", 1); see("网络连接失败，请检查网络")
        server(url); nth("专题练习", 1); see("专题练习·归纳概括"); see("简答题")
        type("请输入你的答案", "修缮古村落")
        desc("返回"); tap("继续未完成练习"); see("修缮古村落")
        desc("返回"); nth("专题练习", 2); see("专题练习·概括问题")
    }

    @Test fun papersLockedStaysClosedOpenStarts() {
        signUp(); launch()
        // A height of at least 1dp shows the paper title is actually laid out.
        tap("专题练模考班"); see("模拟考试"); see("会员"); ui.onAllNodesWithText("行测模考卷（一）", useUnmergedTree = true)[0].assertHeightIsAtLeast(1.dp)
        tap("行测冲刺模考卷（会员专享）"); see("该试卷需开通会员后作答")
        tap("行测模考卷（一）"); see("用时 00:00 / 限时 20:00"); see("1/6")
        // 1_230_000 ms is 20:30, past the 20:00 limit, so the paper submits on its own and the
        // report shows 0%.
        pass(1_230_000); see("练习报告"); see("0%")
    }

    @Test fun historyOpensReportWhenFinishedElseExercise() {
        signUp(); launch()
        tap("已做题目"); see("暂无练习记录"); desc("返回")
        runBlocking {
            // One exercise is submitted and one is left unfinished, so history opens a report for
            // the first and the question page for the second.
            c.exercises.create(1, "KEYPOINT", 110).let { c.exercises.submit(it, 3) }
            c.exercises.create(1, "KEYPOINT", 120)
        }
        tap("已做题目"); tap("专题练习·数量关系"); see("练习报告"); see("0%")
        desc("返回"); tap("专题练习·判断推理"); see("1/3")
    }

    @Test fun offlineAnswersStayPendingThenSyncAndSubmittedDropsThem() {
        signUp(); launch()
        tap("按题量加练"); tap("10 题"); see("1/10"); desc("返回")
        val url = c.session.serverOverride
        server("http://127.0.0.1:9/")
        tap("继续未完成练习"); see("答案在本机，可稍后同步"); tap("从容"); pass(300); see("2/10")
        tap("交卷"); nth("交卷", 1); see("交卷失败：网络连接失败，请检查网络（答案已保存在本机，可稍后重试）")
        // single() also checks that exactly one exercise has pending answers.
        val id = runBlocking { c.db.exerciseDao().exercisesWithPending() }.single()
        assertEquals(1, pending(id))
        // With the stub back, a new answer triggers the debounced sync, which also sends the
        // earlier pending answer.
        server(url); tap("探索"); later { ui.onAllNodesWithText("答案在本机，可稍后同步").fetchSemanticsNodes().isEmpty() }
        assertEquals(0, pending(id))
        assertEquals(setOf("1001", "1002"), runBlocking { apiCall { c.api.exercise(id) } }.userAnswers.keys)
        // Submitting outside the UI means the next local answer lands on a submitted exercise.
        runBlocking { apiCall { c.api.submit(id, SaveAnswersReq()) } }
        // The answer is first stored as pending, then the sync drops it once the server reports
        // the exercise as submitted.
        tap("数字乡村建设有助于农产品销售"); until { pending(id) == 1 }
        later { pending(id) == 0 }
    }
}
