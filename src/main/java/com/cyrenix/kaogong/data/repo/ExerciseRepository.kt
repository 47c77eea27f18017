/*
 * Keeps a practice sheet's answers safe through network loss and process death. create starts a
 * sheet. load prefers the server copy and falls back to a local cache. saveLocal writes each
 * answer to a pending table, and sync or submit push that table to the server. sync and submit
 * share one mutex. syncAll runs sync for every sheet that has pending rows, then purges old local
 * data.
 */
package com.cyrenix.kaogong.data.repo

import com.cyrenix.kaogong.data.db.ExerciseCache
import com.cyrenix.kaogong.data.db.ExerciseDao
import com.cyrenix.kaogong.data.db.PendingAnswer
import com.cyrenix.kaogong.data.net.AnswerItem
import com.cyrenix.kaogong.data.net.ApiException
import com.cyrenix.kaogong.data.net.ApiService
import com.cyrenix.kaogong.data.net.CreateExerciseReq
import com.cyrenix.kaogong.data.net.ErrorCodes
import com.cyrenix.kaogong.data.net.ExerciseDetail
import com.cyrenix.kaogong.data.net.Report
import com.cyrenix.kaogong.data.net.SaveAnswersReq
import com.cyrenix.kaogong.data.net.SolutionItem
import com.cyrenix.kaogong.data.net.UserAnswerView
import com.cyrenix.kaogong.data.net.apiCall
import com.cyrenix.kaogong.data.net.appJson
import java.util.UUID
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.json.JsonElement

// 做题核心闭环。在线优先决定初始数据，本地缓存+离线待同步保证断网/杀进程不丢答案。
// syncAll 做后台同步，submit 做前台交卷。
class ExerciseRepository(
    private val api: ApiService,
    private val dao: ExerciseDao,
) {
    // 串行化 sync/submit：避免「手动 submit」与「后台 syncAll」并发提交同一 exercise。
    private val syncLock = Mutex()

    // ---- 创建 ----
    /** 网络异常可重试 1 次，两次请求使用同一幂等 key */
    suspend fun create(subjectId: Long, sheetType: String, sourceId: Long? = null, count: Int? = null): Long {
        // The key is made once, outside the loop, so the retry sends the same idempotency key as
        // the first attempt.
        val key = UUID.randomUUID().toString()
        var lastErr: ApiException? = null
        repeat(2) {
            try {
                return apiCall { api.createExercise(CreateExerciseReq(subjectId, sheetType, sourceId, count), key) }.exerciseId
            } catch (e: ApiException) {
                // Only network failures are retried, and any other ApiException is rethrown at
                // once. After two network failures lastErr holds the second one, which is then
                // thrown.
                if (e.isNetwork()) lastErr = e else throw e
            }
        }
        throw lastErr!!
    }

    // ---- 加载（在线优先 → 网络失败且有缓存则离线 → 都没有则抛） ----
    data class Loaded(val detail: ExerciseDetail, val fromCache: Boolean)

    suspend fun load(id: Long): Loaded {
        /**
         * Read before the request so unsent local answers overlay whichever unfinished copy is
         * loaded; a finished one keeps the server's answers.
         */
        val pending = dao.pending(id)
        return try {
            val online = apiCall { api.exercise(id) }
            // Only status 0 is cached and has local answers merged in. Any other status deletes
            // both the cache and the pending rows, so they are never replayed against that sheet.
            if (online.status == 0) {
                dao.upsertCache(ExerciseCache(id, appJson.encodeToString(ExerciseDetail.serializer(), online),
                    elapsedSeconds = online.elapsedSeconds, updatedAt = System.currentTimeMillis()))
            } else {
                // 只缓存 status == 0 的练习，其余状态丢弃缓存与本地待发送
                dao.deleteCache(id)
                dao.clearPending(id)
            }
            Loaded(if (online.status == 0) merge(online, pending) else online, false)
        } catch (e: ApiException) {
            if (!e.isNetwork()) throw e
            val c = dao.cache(id)
            if (c != null) {
                val decoded = appJson.decodeFromString(ExerciseDetail.serializer(), c.json)
                // saveLocal updates the elapsed column without rewriting the JSON, so the column
                // can be ahead of it. For example, JSON 120 and column 300 yields 300.
                val cached = decoded.copy(elapsedSeconds = maxOf(decoded.elapsedSeconds, c.elapsedSeconds))
                Loaded(merge(cached, pending), true)
            } else throw e
        }
    }

    /** 把本地未同步作答叠加到加载到的状态上 */
    private fun merge(detail: ExerciseDetail, pending: List<PendingAnswer>): ExerciseDetail {
        if (pending.isEmpty()) return detail
        val merged = detail.userAnswers.toMutableMap()
        for (p in pending) {
            // Entries are keyed by the question id as a string. A pending row replaces the
            // server's entry entirely, including timeSpent and marked, and a null answerJson
            // yields a null answer.
            merged[p.questionId.toString()] = UserAnswerView(
                answer = p.answerJson?.let { appJson.parseToJsonElement(it) },
                timeSpent = p.timeSpent,
                marked = p.marked,
            )
        }
        return detail.copy(userAnswers = merged)
    }

    // ---- 本地保存（作答落库 + 更新计时） ----
    suspend fun saveLocal(exerciseId: Long, questionId: Long, answer: JsonElement?, timeSpent: Int, marked: Boolean, elapsed: Int) {
        // This timestamp is what sync later compares against, so it decides whether a row survives
        // a sync.
        dao.upsertPending(PendingAnswer(exerciseId, questionId, answer?.toString(), timeSpent, marked, System.currentTimeMillis()))
        dao.updateElapsed(exerciseId, elapsed, System.currentTimeMillis())
    }

    // ---- 同步。40902 时丢本地数据保服务端 ----
    // 只删除 updatedAt 不晚于本次拉取时的待发送记录，同步期间被改过的新答案会保留。
    suspend fun sync(exerciseId: Long, elapsed: Int?): Boolean = syncLock.withLock {
        val pending = dao.pending(exerciseId)
        // With no answers and no timer to send, the call counts as success without any request.
        if (pending.isEmpty() && elapsed == null) return@withLock true
        try {
            apiCall { api.saveAnswers(exerciseId, SaveAnswersReq(elapsedSeconds = elapsed, answers = pending.map(::toItem))) }
            // If a row read at t=100 is re-saved at t=150 during the request, deleting "not newer
            // than 100" keeps the t=150 row for the next sync.
            pending.forEach { dao.deletePendingIfNotNewer(exerciseId, it.questionId, it.updatedAt) }
            true
        } catch (e: ApiException) {
            // Any other error returns false and leaves the pending rows for a later attempt.
            if (e.code == ErrorCodes.EXERCISE_SUBMITTED) { dao.clearPending(exerciseId); true } else false
        }
    }

    // ---- 交卷 ----
    suspend fun submit(exerciseId: Long, elapsed: Int): Report = syncLock.withLock {
        val pending = dao.pending(exerciseId)
        // If this throws, the pending rows and cache are not cleared, so the answers stay on the
        // device.
        val report = apiCall { api.submit(exerciseId, SaveAnswersReq(elapsedSeconds = elapsed, answers = pending.map(::toItem))) }
        dao.clearPending(exerciseId)
        dao.deleteCache(exerciseId)
        report
    }

    // ---- 后台：同步所有有本地数据的练习 + 清理过期缓存 ----
    suspend fun syncAll() {
        // Each sync takes the lock separately and its result is ignored. Passing null elapsed
        // sends answers only.
        for (id in dao.exercisesWithPending()) sync(id, null)
        // 30 days is 2,592,000,000 ms, which exceeds Int's maximum. The 30L literal keeps the
        // product in Long.
        val cutoff = System.currentTimeMillis() - 30L * 24 * 3600 * 1000 // 30 天
        dao.purgeOld(cutoff)
    }

    // ---- 报告 / 解析 ----
    suspend fun report(id: Long): Report = apiCall { api.report(id) }
    suspend fun solutions(id: Long, onlyWrong: Boolean): List<SolutionItem> = apiCall { api.solutions(id, onlyWrong) }

    /**
     * The stored JSON text is parsed back the same way merge does it.
     */
    private fun toItem(p: PendingAnswer) = AnswerItem(
        questionId = p.questionId,
        answer = p.answerJson?.let { appJson.parseToJsonElement(it) },
        timeSpent = p.timeSpent,
        marked = p.marked,
    )
}
