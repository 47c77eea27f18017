/*
 * Runs one exercise session: it loads the exercise, keeps each question's answer in an observable
 * map, ticks a one-second elapsed clock and submits. Every answer change updates the map at once,
 * is written locally, and then starts a debounced server sync, which the last change within 1.5s
 * cancels and restarts. Time per question is measured against a baseline of elapsed seconds that
 * is taken when a page is shown and flushed on the next page change, pause or submit.
 */
package com.cyrenix.kaogong.ui.screens

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.cyrenix.kaogong.App
import com.cyrenix.kaogong.data.net.ExerciseDetail
import com.cyrenix.kaogong.data.net.Question
import com.cyrenix.kaogong.data.net.userMessage
import com.cyrenix.kaogong.ui.components.UiState

import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * 答题 VM：
 * - 计时 elapsedSeconds：进入时取服务端快照起点；可见时本地 1s tick；暂停时补传服务端
 * - 按题累计 timeSpent，切题时 flush
 * - 自动保存：作答即写本地 + 防抖 1.5s 同步服务端
 * - 已结束或交卷成功 → 报告页
 */
class ExerciseViewModel(private val exerciseId: Long) : ViewModel() {

    private val repo = App.c.exercises

    var state: UiState<ExerciseDetail> by mutableStateOf(UiState.Loading)
        private set
    /** 数据来自本机缓存或同步失败：提示"答案在本机，可稍后同步" */
    var offline by mutableStateOf(false)
        private set

    val answers = mutableStateMapOf<Long, AnswerState>()
    /** 已用秒数（本地递增 + 进入时服务端快照起点） */
    var elapsed by mutableIntStateOf(0)
        private set
    var submitting by mutableStateOf(false)
        private set
    var error: String? by mutableStateOf(null)

    /** 交卷成功或练习已结束时置为 exerciseId → 导航报告页 */
    var finishedReportFor by mutableStateOf<Long?>(null)
        private set

    private var tickJob: Job? = null
    private var syncJob: Job? = null
    private var saveJob: Job? = null

    init { load() }

    fun load() {
        state = UiState.Loading
        viewModelScope.launch {
            try {
                val r = repo.load(exerciseId)
                // Only the server's finished status 1 ends early; state then stays Loading and
                // only finishedReportFor changes.
                if (r.detail.status == 1) {
                    // 已结束：直接去报告页（以服务端 status 为准）
                    finishedReportFor = exerciseId
                    return@launch
                }
                offline = r.fromCache
                answers.clear()
                for (q in r.detail.questions) {
                    // Answers come keyed by the question id as a string; a question with no entry
                    // passes the lookup result straight to AnswerState.from.
                    answers[q.id] = AnswerState.from(r.detail.userAnswers[q.id.toString()])
                }
                elapsed = r.detail.elapsedSeconds
                state = UiState.Ok(r.detail)
            } catch (e: Exception) { state = UiState.Error(e.userMessage()) }
        }
    }

    // ---- 计时（仅可见时调 resumeTimer） ----

    /** 防重入：已在计时则不重复启动 */
    fun resumeTimer() {
        if (tickJob?.isActive == true) return
        tickJob = viewModelScope.launch {
            while (isActive) {
                delay(1000)
                elapsed += 1
                // The limit is re-read on every tick; a null limit means the clock never
                // auto-submits. With limit 600, the tick that reaches 600 submits.
                val limit = (state as? UiState.Ok)?.data?.timeLimitSeconds
                if (limit != null && elapsed >= limit && !submitting) {
                    // submit also cancels this job, and break leaves the loop right away.
                    submit(auto = true); break
                }
            }
        }
    }

    /** 暂停本地 tick；把未计入的进度补传给服务端 */
    fun pauseTimer() {
        tickJob?.cancel()
        // Flushing first saves the current question's seconds locally before elapsed is pushed.
        flushCurrentTime()
        // 暂停时尝试同步一次
        viewModelScope.launch { if (repo.sync(exerciseId, elapsed)) offline = false }
    }

    // ---- 单题计时 ----

    private var currentQid: Long? = null
    private var currentSince: Int = 0

    fun onPageShown(q: Question) {
        flushCurrentTime()
        currentQid = q.id
        // Example: shown at elapsed 30, next page at 45, so this question gains 15 seconds.
        currentSince = elapsed
    }

    private fun flushCurrentTime() {
        val qid = currentQid ?: return
        val inc = elapsed - currentSince
        if (inc <= 0) return
        // Without loaded data the seconds are not recorded and the baseline stays, so they are
        // counted later.
        val q = (state as? UiState.Ok)?.data?.questions?.find { it.id == qid } ?: return
        update(q) { it.copy(timeSpent = it.timeSpent + inc) }
        // Moving the baseline stops the same seconds being added twice.
        currentSince = elapsed
    }

    // ---- 作答 ----

    fun choose(q: Question, idx: Int) = update(q) {
        // Multi-choice toggles the index, so {0,2} choosing 2 gives {0}. Single choice replaces
        // the set with {idx}.
        it.copy(choices = if (q.isMulti) {
            if (it.choices.contains(idx)) it.choices - idx else it.choices + idx
        } else setOf(idx))
    }

    fun setText(q: Question, text: String) = update(q) { it.copy(text = text.take(5000)) }

    fun toggleMark(q: Question) = update(q) { it.copy(marked = !it.marked) }

    private fun update(q: Question, f: (AnswerState) -> AnswerState) {
        val cur = answers[q.id] ?: AnswerState()
        val upd = f(cur); answers[q.id] = upd
        // saveJob keeps only the latest save. submit joins this one.
        saveJob = viewModelScope.launch {
            repo.saveLocal(exerciseId, q.id, upd.toJson(q), upd.timeSpent, upd.marked, elapsed)
            scheduleSync()
        }
    }

    /** 防抖 1.5s 自动同步 */
    private fun scheduleSync() {
        // Each change restarts the 1.5s window, so only a quiet pause triggers a sync.
        syncJob?.cancel()
        syncJob = viewModelScope.launch {
            delay(1500)
            offline = !repo.sync(exerciseId, elapsed)
        }
    }

    // ---- 交卷 ----

    fun submit(auto: Boolean = false) {
        // Guards against a timer auto-submit and a user tap both submitting.
        if (submitting) return
        submitting = true
        // Flush before cancelling so the final seconds reach saveJob, which the launch below
        // joins.
        flushCurrentTime()
        tickJob?.cancel()
        viewModelScope.launch {
            try {
                // Wait for the last local save (the flushed time), then drop any pending debounced
                // sync so it cannot run alongside or after the submit.
                saveJob?.join()
                syncJob?.cancel()
                repo.submit(exerciseId, elapsed)
                finishedReportFor = exerciseId
            } catch (e: Exception) {
                // 交卷失败：答案仍在本机，提示重试（时间不归零）
                error = (if (auto) "考试时间到，" else "") + "交卷失败：${e.userMessage()}（答案已保存在本机，可稍后重试）"
                // An auto submit that failed does not restart the clock, since time is already up.
                if (!auto) resumeTimer()  // 失败后恢复计时
            } finally { submitting = false }
        }
    }

    override fun onCleared() {
        // 离开页面：答案已本地保存，尝试补同步一次（防抖版已随 viewModelScope 取消）。
        // 用 App 级 appScope：viewModelScope 在 onCleared 里已取消、launch 不执行；
        // appScope 独立存活，能完成这次网络调用
        val e = elapsed
        // elapsed is copied into e before launch, so the sync sends the value from the moment of
        // clearing.
        App.c.appScope.launch { repo.sync(exerciseId, e) }
    }
}
