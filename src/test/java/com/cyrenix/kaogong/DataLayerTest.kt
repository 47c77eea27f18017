/*
 * Tests the data layer without UI: SessionStore persistence; ExerciseRepository's create, load,
 * local save, sync and submit over the app's Room database; grading results and error codes; and
 * Network's bearer refresh and session clearing. Offline cases swap the session's server override
 * for an address with nothing listening and later put the saved one back, so they rely on every
 * request reading the override at call time. One case wraps the real ApiService by delegation to
 * slip in a local answer while a save is in flight.
 */
package com.cyrenix.kaogong

import androidx.test.core.app.ApplicationProvider
import com.cyrenix.kaogong.data.db.PendingAnswer
import com.cyrenix.kaogong.data.net.AnswerResult
import com.cyrenix.kaogong.data.net.ApiException
import com.cyrenix.kaogong.data.net.ApiService
import com.cyrenix.kaogong.data.net.ErrorCodes
import com.cyrenix.kaogong.data.net.SaveAnswersReq
import com.cyrenix.kaogong.data.net.apiCall
import com.cyrenix.kaogong.data.repo.ExerciseRepository
import com.cyrenix.kaogong.data.session.SessionStore
import java.net.ServerSocket
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.flow.first
import kotlinx.serialization.json.add
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.int
import kotlinx.serialization.json.putJsonArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** The repository on the real Room database, the session store and Network, against the stand-in. */
class DataLayerTest : AppTestBase() {
    /**
     * Read through App.c on every access rather than held in a field.
     */
    private val repo get() = c.exercises
    private val dao get() = c.db.exerciseDao()
    /**
     * choices(0, 2) builds {"choices":[0,2]}, the answer shape compared with the server's copy
     * below.
     */
    private fun choices(vararg i: Int) = buildJsonObject { putJsonArray("choices") { i.forEach { add(it) } } }
    /**
     * Binds a free port and closes it when use returns, so the returned address has nothing
     * listening and requests to it fail as network errors.
     */
    private fun deadServer() = ServerSocket(0).use { "http://127.0.0.1:${it.localPort}/" }
    /**
     * Casts whatever was thrown to ApiException. If the block succeeds, the null result makes the
     * cast throw and the test fails.
     */
    private suspend fun failure(block: suspend () -> Any?) =
        runCatching { block() }.exceptionOrNull() as ApiException

    @Test fun sessionSavesLoadsAndClears() = runBlocking {
        c.session.saveTokens(SessionStore.Tokens("a", "r", 7))
        c.session.setSubject(2)
        // A second store built on the same context shows the values were persisted, not only held
        // in memory.
        val again = SessionStore(ApplicationProvider.getApplicationContext()).apply { load() }
        assertEquals(SessionStore.Tokens("a", "r", 7), again.tokens)
        assertEquals(2L, again.subjectId.value)
        assertTrue(again.serverOverride!!.startsWith("http://127.0.0.1:"))
        // clear drops the tokens and the logged-in flag but keeps the chosen subject, as the
        // asserts below check.
        c.session.clear()
        val cleared = SessionStore(ApplicationProvider.getApplicationContext()).apply { load() }
        assertNull(cleared.tokens)
        assertEquals(false, cleared.loggedIn.value)
        assertEquals(2L, cleared.subjectId.value)
    }

    @Test fun exerciseGoesFromCreateToSolutions() = runBlocking {
        signUp()
        val id = repo.create(1, "KEYPOINT", 101)
        val q = repo.load(id).detail.questions
        // Loading leaves a cache row for the exercise in Room.
        assertTrue(dao.cache(id) != null)
        repo.saveLocal(id, q[0].id, choices(0), 5, false, 5)
        // sync returns true once the server has taken the pending row, and the row is then
        // deleted.
        assertTrue(repo.sync(id, 5))
        assertTrue(dao.pending(id).isEmpty())
        assertEquals(choices(0), repo.load(id).detail.userAnswers[q[0].id.toString()]!!.answer)
        // With one answered question, the report counts 1 answered, and submitting removes the
        // cache row.
        val report = repo.submit(id, 9)
        assertEquals(q.size, report.questionCount)
        assertEquals(1, report.answeredCount)
        assertNull(dao.cache(id))
        assertEquals(report.correctCount, repo.report(id).correctCount)
        assertEquals(q.size, repo.solutions(id, false).size)
    }

    @Test fun offlineLoadUsesCacheAndPendingAnswersSurviveUntilSent() = runBlocking {
        signUp()
        val id = repo.create(1, "KEYPOINT", 101)
        val q = repo.load(id).detail.questions
        repo.saveLocal(id, q[0].id, choices(1), 3, true, 12)
        val online = c.session.serverOverride
        // From here on, every request fails at the network level.
        c.session.setServerOverride(deadServer())
        // load falls back to the cache and merges the pending answer, including the elapsed 12
        // given to saveLocal.
        val offline = repo.load(id)
        assertTrue(offline.fromCache)
        assertEquals(12, offline.detail.elapsedSeconds)
        assertEquals(choices(1), offline.detail.userAnswers[q[0].id.toString()]!!.answer)
        assertTrue(failure { repo.create(1, "KEYPOINT", 101) }.isNetwork())
        // A failed sync returns false and keeps the pending row for later.
        assertEquals(false, repo.sync(id, 12))
        assertEquals(1, dao.pending(id).size)
        c.session.setServerOverride(online)
        // syncAll sends pending rows for every exercise that has them.
        repo.syncAll() // what App.onCreate runs at the next launch
        assertTrue(dao.pending(id).isEmpty())
        // An answer written while the save is in flight is newer than what was sent: it stays.
        val racing = ExerciseRepository(object : ApiService by c.api {
            // Saves a second answer after the server has accepted the first batch, so sync must
            // delete only the rows it actually sent.
            override suspend fun saveAnswers(id: Long, body: SaveAnswersReq) = c.api.saveAnswers(id, body).also {
                Thread.sleep(2)
                repo.saveLocal(id, q[1].id, choices(2), 4, false, 13)
            }
        }, dao)
        assertTrue(racing.sync(id, 12))
        assertEquals(listOf(q[1].id), dao.pending(id).map(PendingAnswer::questionId))
        // Submitting clears any pending rows for the exercise.
        repo.submit(id, 14)
        assertTrue(dao.pending(id).isEmpty())
        // Loading a submitted exercise drops a local answer and shows the server's, not the local one.
        repo.saveLocal(id, q[0].id, choices(0), 1, false, 15)
        assertEquals(choices(1), repo.load(id).detail.userAnswers[q[0].id.toString()]!!.answer)
        assertTrue(dao.pending(id).isEmpty())
        // Once submitted the server answers 40902: local answers are dropped, the server's copy wins.
        repo.saveLocal(id, q[2].id, choices(0), 1, false, 15)
        assertTrue(repo.sync(id, null))
        assertTrue(dao.pending(id).isEmpty())
    }

    /**
     * An unknown type string fails with NO_QUESTIONS instead of creating an empty exercise.
     */
    @Test fun gradingAndExerciseErrors() = runBlocking {
        signUp()
        assertEquals(ErrorCodes.NO_QUESTIONS, failure { repo.create(1, "WRONG") }.code)
        // This exercise is submitted unanswered only so its solutions expose the correct answers.
        val first = repo.create(1, "KEYPOINT", 103)
        repo.submit(first, 1)
        val multi = repo.solutions(first, false).map { it.question }.first { it.isMulti }
        val right = multi.correctAnswer!!["choices"]!!.jsonArray.map { it.jsonPrimitive.int }
        val id = repo.create(1, "KEYPOINT", 103)
        // Picking just one of the correct choices of a multi-choice question must grade as
        // PARTIAL.
        repo.saveLocal(id, multi.id, choices(right[0]), 3, false, 3)
        val card = repo.submit(id, 3).answerCard.first { it.questionId == multi.id }
        assertEquals(AnswerResult.PARTIAL, card.result)
        val wrongPick = (0 until multi.options.size).first { it !in right }
        val again = repo.create(1, "KEYPOINT", 103)
        // One correct choice plus one outside the key must grade as WRONG.
        repo.saveLocal(again, multi.id, choices(right[0], wrongPick), 3, false, 3)
        assertEquals(AnswerResult.WRONG, repo.submit(again, 3).answerCard.first { it.questionId == multi.id }.result)
        // Saving into an already submitted exercise returns EXERCISE_SUBMITTED.
        assertEquals(ErrorCodes.EXERCISE_SUBMITTED, failure { apiCall { c.api.saveAnswers(again, SaveAnswersReq(answers = emptyList())) } }.code)
    }

    @Test fun networkSendsBearerRefreshesAndClearsTheSession() = runBlocking {
        // With no tokens saved, the profile call is refused with UNAUTHORIZED.
        assertEquals(ErrorCodes.UNAUTHORIZED, failure { apiCall { c.api.me() } }.code)
        stub.tokenLifetimeSeconds = 1
        signUp()
        val old = c.session.tokens!!
        Thread.sleep(1100)
        // The lifetime is raised so the refreshed token does not expire during the rest of the
        // check.
        stub.tokenLifetimeSeconds = 7200
        assertEquals("13800000001", apiCall { c.api.me() }.phone)
        assertNotEquals(old.access, c.session.tokens!!.access)
        // A refused refresh clears the session and tells the UI why.
        stub.tokenLifetimeSeconds = 1
        signUp()
        Thread.sleep(1100)
        // Only the refresh token is revoked, so the now-expired access token forces a refresh,
        // which the server refuses.
        c.session.saveTokens(c.session.tokens!!.copy(refresh = "revoked"))
        // Collection starts on another thread before the failing call so the emitted reason is
        // caught; the 100 ms sleep gives collection time to begin.
        val reason = async(Dispatchers.Default) { withTimeout(5000) { c.session.sessionExpired.first() } }
        Thread.sleep(100)
        assertEquals(ErrorCodes.TOKEN_EXPIRED, failure { apiCall { c.api.me() } }.code)
        assertTrue(reason.await().isNotBlank())
        assertNull(c.session.tokens)
        // An access token the server does not know yields UNAUTHORIZED and also clears the
        // session.
        c.session.saveTokens(SessionStore.Tokens("unknown", "r", 1))
        assertEquals(ErrorCodes.UNAUTHORIZED, failure { apiCall { c.api.me() } }.code)
        assertNull(c.session.tokens)
        c.session.setServerOverride(deadServer())
        assertTrue(failure { apiCall { c.api.publicConfig() } }.isNetwork())
    }
}
