// Stand-in for the app's backend, which cannot be had: the state of one server instance (accounts,
// tokens, exercises, wrong-question book, favourites, notes, feedback) and everything derived
// from it. All answers are computed from what the app sent and from the catalogue.
package com.cyrenix.kaogong.stub

import com.cyrenix.kaogong.data.net.*
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.util.UUID
import kotlin.math.roundToInt
import kotlinx.serialization.json.*

/** A business error: sent as the envelope's non-zero code and message. */
internal class Fail(val code: Int, override val message: String) : Exception(message)

internal class User(val id: Long, val phone: String, var password: String, var nickname: String) {
    var targetSubjectId: Long? = null
}

internal class Token(val userId: Long, val expiresAt: Long)

internal class Ex(
    val id: Long, val userId: Long, val subjectId: Long, val sheetType: String, val sourceId: Long?,
    val name: String, val qids: List<Long>, val timeLimitSeconds: Int?, val createdAt: Instant,
) {
    var status = 0
    var elapsed = 0
    val answers = mutableMapOf<Long, UserAnswerView>()
    val results = mutableMapOf<Long, Int>()
    var submittedAt: Instant? = null
    var score: Double? = null
    var totalScore: Double? = null
}

/** One graded answer of a submitted exercise. */
internal class Rec(val qid: Long, val result: Int, val at: Instant)

private val ISO = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss").withZone(ZoneOffset.UTC)
internal fun iso(i: Instant?): String? = i?.let { ISO.format(it) }
internal fun day(i: Instant): LocalDate = i.atZone(ZoneId.systemDefault()).toLocalDate()
internal fun pct(part: Int, whole: Int): Double = if (whole == 0) 0.0 else (part * 1000.0 / whole).roundToInt() / 10.0
internal fun <T> List<T>.page(page: Int, size: Int): List<T> = drop((page - 1).coerceAtLeast(0) * size).take(size)

internal class World(val cat: Catalog, var tokenLifetimeSeconds: Long) {
    private var seq = 0L
    fun nextId() = ++seq

    val users = mutableMapOf<Long, User>()
    private val access = mutableMapOf<String, Token>()
    private val refresh = mutableMapOf<String, Token>()
    val exercises = linkedMapOf<Long, Ex>()
    private val idem = mutableMapOf<String, Long>()
    /** user → question → (times wrong, last time), latest last */
    private val wrong = mutableMapOf<Long, LinkedHashMap<Long, Pair<Int, Instant>>>()
    private val favs = mutableMapOf<Long, LinkedHashMap<Long, Instant>>()
    private val notes = mutableMapOf<Long, MutableMap<Long, String>>()
    val feedback = mutableListOf<Triple<Long, Long, FeedbackReq>>()

    // ---- accounts ----
    private fun issue(uid: Long): TokenResp {
        val now = System.currentTimeMillis()
        val a = "at-" + UUID.randomUUID()
        val r = "rt-" + UUID.randomUUID()
        access[a] = Token(uid, now + tokenLifetimeSeconds * 1000)
        refresh[r] = Token(uid, now + 30L * 24 * 3600 * 1000)
        return TokenResp(a, r, tokenLifetimeSeconds, uid)
    }

    private fun checkPassword(p: String) {
        if (p.length !in 6..32) throw Fail(40000, "密码长度为 6-32 位")
    }

    fun register(b: RegisterReq): TokenResp {
        if (!b.phone.matches(Regex("^1\\d{10}$"))) throw Fail(40000, "手机号格式不正确")
        checkPassword(b.password)
        if (users.values.any { it.phone == b.phone }) throw Fail(40901, "该手机号已注册")
        val u = User(nextId(), b.phone, b.password, b.nickname?.trim()?.ifBlank { null } ?: "考生${b.phone.takeLast(4)}")
        users[u.id] = u
        return issue(u.id)
    }

    fun login(b: LoginReq): TokenResp =
        issue(users.values.find { it.phone == b.phone && it.password == b.password }?.id
            ?: throw Fail(40001, "手机号或密码错误"))

    fun refresh(token: String): TokenResp {
        val t = refresh.remove(token)?.takeIf { it.expiresAt > System.currentTimeMillis() }
            ?: throw Fail(ErrorCodes.UNAUTHORIZED, "登录已失效，请重新登录")
        return issue(t.userId)
    }

    fun logout(refreshToken: String?, bearer: String?) {
        refresh.remove(refreshToken)
        access.remove(bearer)
    }

    /** The user of a bearer token: unknown → 40100, expired → 40101. */
    fun auth(bearer: String?): User {
        val t = bearer?.let { access[it] } ?: throw Fail(ErrorCodes.UNAUTHORIZED, "请先登录")
        if (t.expiresAt <= System.currentTimeMillis()) throw Fail(ErrorCodes.TOKEN_EXPIRED, "登录已过期")
        return users[t.userId] ?: throw Fail(ErrorCodes.UNAUTHORIZED, "请先登录")
    }

    fun changePassword(u: User, b: ChangePasswordReq) {
        if (b.oldPassword != u.password) throw Fail(40002, "原密码错误")
        checkPassword(b.newPassword)
        u.password = b.newPassword
        access.values.removeIf { it.userId == u.id }
        refresh.values.removeIf { it.userId == u.id }
    }

    fun updateProfile(u: User, b: UpdateProfileReq) {
        b.nickname?.let { u.nickname = it.trim().ifBlank { throw Fail(40000, "昵称不能为空") } }
        b.targetSubjectId?.let { u.targetSubjectId = subject(it).id }
    }

    fun profile(u: User): Profile {
        val recs = records(u.id).filter { it.result != AnswerResult.UNANSWERED }
        return Profile(
            u.id, u.phone, u.nickname, null, u.targetSubjectId, u.targetSubjectId?.let { cat.subject[it]?.name },
            recs.size.toLong(), recs.count { it.result == AnswerResult.CORRECT }.toLong(),
            recs.map { day(it.at) }.toSet().size.toLong(),
            (wrong[u.id]?.size ?: 0).toLong(), (favs[u.id]?.size ?: 0).toLong(),
        )
    }

    // ---- catalogue look-ups ----
    fun subject(id: Long) = cat.subject[id] ?: throw Fail(40400, "科目不存在")
    fun cq(id: Long) = cat.question[id] ?: throw Fail(40400, "题目不存在")

    /** Question as sent to the app, with stats from the catalogue plus every graded answer here. */
    fun question(id: Long, full: Boolean): Question {
        val q = cq(id)
        val live = exercises.values.mapNotNull { it.results[id] }.filter { it != AnswerResult.UNANSWERED }
        val base = q.stats
        val n = base.answerCount + live.size
        val rate = if (!cat.isObjective(q) || n == 0) null else {
            val right = (base.correctRate ?: 0.0) * base.answerCount / 100 + live.count { it == AnswerResult.CORRECT }
            (right * 1000 / n).roundToInt() / 10.0
        }
        return cat.toQuestion(q, full, QStats(n, rate, base.mostWrongChoice))
    }

    // ---- graded answers ----
    fun records(uid: Long, sid: Long? = null): List<Rec> = exercises.values
        .filter { it.userId == uid && it.status == 1 && (sid == null || it.subjectId == sid) }
        .flatMap { e -> e.qids.map { Rec(it, e.results.getValue(it), e.submittedAt!!) } }

    fun wrongOf(uid: Long, sid: Long) =
        (wrong[uid] ?: emptyMap()).filterKeys { cat.question[it]?.subjectId == sid }.entries.reversed()

    fun favsOf(uid: Long, sid: Long) =
        (favs[uid] ?: emptyMap()).filterKeys { cat.question[it]?.subjectId == sid }.entries.reversed()

    fun choices(a: JsonElement?): Set<Int> =
        ((a as? JsonObject)?.get("choices") as? JsonArray)?.mapNotNull { (it as? JsonPrimitive)?.intOrNull }?.toSet() ?: emptySet()

    private fun grade(q: CatQuestion, a: JsonElement?): Int {
        if (!cat.isObjective(q)) {
            val text = ((a as? JsonObject)?.get("text") as? JsonPrimitive)?.contentOrNull
            return if (text.isNullOrBlank()) AnswerResult.UNANSWERED else AnswerResult.NO_STANDARD
        }
        val picked = choices(a)
        val right = cat.correctChoices(q)
        return when {
            picked.isEmpty() -> AnswerResult.UNANSWERED
            picked == right -> AnswerResult.CORRECT
            q.type == 2 && right.containsAll(picked) -> AnswerResult.PARTIAL
            else -> AnswerResult.WRONG
        }
    }

    // ---- exercises ----
    fun create(u: User, b: CreateExerciseReq, key: String?): Long {
        key?.let { k -> idem["${u.id}:$k"]?.let { return it } }
        val sid = subject(b.subjectId).id
        val done = records(u.id).filter { it.result != AnswerResult.UNANSWERED }.map { it.qid }.toSet()
        // Questions not yet answered come first; the catalogue order is kept within each group.
        fun fresh(qs: List<CatQuestion>, n: Int) = qs.sortedBy { it.id in done }.take(n)
        var limit: Int? = null
        val (name, qs) = when (b.sheetType) {
            "KEYPOINT" -> {
                val kp = cat.keypoint[b.sourceId]?.takeIf { it.subjectId == sid } ?: throw Fail(40400, "知识点不存在")
                "专题练习·${kp.name}" to fresh(cat.questionsUnder(kp.id), b.count ?: 10)
            }
            "PAPER" -> {
                val p = cat.papers.find { it.id == b.sourceId } ?: throw Fail(40400, "试卷不存在")
                if (p.membersOnly) throw Fail(40300, "该试卷为会员专享，暂无权限")
                limit = p.durationMinutes * 60
                p.name to p.questionIds.map { cq(it) }
            }
            "WRONG" -> "错题重做" to wrongOf(u.id, sid).map { cq(it.key) }.take(b.count ?: 20)
            "FAVORITE" -> "收藏重做" to favsOf(u.id, sid).map { cq(it.key) }.take(b.count ?: 20)
            "QUANTITY" -> "按题量加练" to fresh(cat.questions.filter { it.subjectId == sid }, b.count ?: 10)
            else -> throw Fail(40000, "不支持的练习类型：${b.sheetType}")
        }
        if (qs.isEmpty()) throw Fail(ErrorCodes.NO_QUESTIONS, "暂无可练习的题目")
        val e = Ex(nextId(), u.id, sid, b.sheetType, b.sourceId, name, qs.map { it.id }, limit, Instant.now())
        exercises[e.id] = e
        key?.let { idem["${u.id}:$it"] = e.id }
        return e.id
    }

    fun ex(u: User, id: Long) = exercises[id]?.takeIf { it.userId == u.id } ?: throw Fail(40400, "练习不存在")

    /** Answers and solutions are sent only once the exercise is submitted. */
    fun detail(e: Ex) = ExerciseDetail(
        e.id, e.name, e.sheetType, e.subjectId, e.status, e.qids.size, e.timeLimitSeconds, e.elapsed,
        iso(e.createdAt), e.qids.map { question(it, full = e.status == 1) },
        e.answers.map { (qid, a) -> qid.toString() to a.copy(result = e.results[qid]) }.toMap(),
    )

    fun save(e: Ex, b: SaveAnswersReq) {
        if (e.status == 1) throw Fail(ErrorCodes.EXERCISE_SUBMITTED, "练习已交卷")
        for (a in b.answers) if (a.questionId in e.qids) {
            e.answers[a.questionId] = UserAnswerView(a.answer?.takeUnless { it is JsonNull }, a.timeSpent, a.marked)
        }
        b.elapsedSeconds?.let { e.elapsed = it }
    }

    fun submit(e: Ex, b: SaveAnswersReq): Report {
        save(e, b)
        val now = Instant.now()
        for (qid in e.qids) e.results[qid] = grade(cq(qid), e.answers[qid]?.answer)
        e.status = 1
        e.submittedAt = now
        if (e.sheetType == "PAPER") cat.papers.find { it.id == e.sourceId }?.let { p ->
            e.totalScore = p.totalScore
            val right = e.results.values.count { it == AnswerResult.CORRECT }
            e.score = (p.totalScore * right / e.qids.size * 10).roundToInt() / 10.0
        }
        val book = wrong.getOrPut(e.userId) { LinkedHashMap() }
        for ((qid, r) in e.results) if (r == AnswerResult.WRONG || r == AnswerResult.PARTIAL) {
            val times = (book.remove(qid)?.first ?: 0) + 1
            book[qid] = times to now
        }
        return report(e)
    }

    fun report(e: Ex): Report {
        if (e.status != 1) throw Fail(40000, "练习尚未交卷")
        val rs = e.qids.map { e.results.getValue(it) }
        val correct = rs.count { it == AnswerResult.CORRECT }
        val unanswered = rs.count { it == AnswerResult.UNANSWERED }
        val kps = e.qids.flatMap { qid -> cq(qid).keypoints.map { it to e.results.getValue(qid) } }
            .groupBy({ it.first }, { it.second })
            .map { (kid, r) ->
                val c = r.count { it == AnswerResult.CORRECT }
                KeypointResult(kid, cat.keypoint[kid]?.name ?: "", r.size, c, pct(c, r.size))
            }
        return Report(
            e.id, e.name, e.sheetType, e.qids.size, e.qids.size - unanswered, correct,
            rs.count { it == AnswerResult.WRONG || it == AnswerResult.PARTIAL }, unanswered,
            pct(correct, e.qids.size), e.score, e.totalScore, e.elapsed, null, iso(e.submittedAt), kps,
            e.qids.mapIndexed { i, qid -> CardItem(qid, i, e.results.getValue(qid), e.answers[qid]?.marked ?: false) },
        )
    }

    fun solutions(u: User, e: Ex, onlyWrong: Boolean): List<SolutionItem> {
        report(e)
        return e.qids.mapIndexedNotNull { i, qid ->
            val r = e.results.getValue(qid)
            if (onlyWrong && r != AnswerResult.WRONG && r != AnswerResult.PARTIAL) return@mapIndexedNotNull null
            val a = e.answers[qid]
            val picked = choices(a?.answer)
            SolutionItem(
                i, question(qid, true), a?.answer, if (picked.isEmpty()) null else cat.labels(cq(qid), picked),
                r, a?.timeSpent ?: 0, favs[u.id]?.containsKey(qid) == true, notes[u.id]?.get(qid),
            )
        }
    }

    fun history(u: User, page: Int, size: Int) = exercises.values.filter { it.userId == u.id }.reversed().page(page, size).map { e ->
        HistoryItem(
            e.id, e.name, e.sheetType, e.status, e.qids.size,
            if (e.status == 1) e.results.values.count { it == AnswerResult.CORRECT } else null,
            e.score, iso(e.createdAt), iso(e.submittedAt),
        )
    }

    fun lastPaperExercise(u: User, paperId: Long) =
        exercises.values.lastOrNull { it.userId == u.id && it.sheetType == "PAPER" && it.sourceId == paperId }

    // ---- derived ----
    fun announcements() = cat.announcements.sortedWith(compareByDescending<CatAnnouncement> { it.isTop }.thenByDescending { it.publishedAt })

    fun home(u: User, sid: Long): HomeData {
        val s = subject(sid)
        val recs = records(u.id, sid).filter { it.result != AnswerResult.UNANSWERED }
        val today = LocalDate.now()
        val todays = recs.filter { day(it.at) == today }
        val seconds = exercises.values.filter { it.userId == u.id && it.subjectId == sid && it.submittedAt?.let(::day) == today }.sumOf { it.elapsed }
        val objective = recs.filter { it.result in -1..1 }
        val unfinished = exercises.values.lastOrNull { it.userId == u.id && it.subjectId == sid && it.status == 0 }
        return HomeData(
            sid, s.name, todays.size, todays.count { it.result == AnswerResult.CORRECT }, seconds / 60, streak(u.id),
            recs.size.toLong(), pct(objective.count { it.result == AnswerResult.CORRECT }, objective.size),
            wrongOf(u.id, sid).size.toLong(), favsOf(u.id, sid).size.toLong(), unfinished?.id, unfinished?.name,
            announcements().map { AnnouncementBrief(it.id, it.title) },
        )
    }

    /** Days in a row with graded answers, up to today (or up to yesterday while today is still open). */
    private fun streak(uid: Long): Int {
        val days = records(uid).filter { it.result != AnswerResult.UNANSWERED }.map { day(it.at) }.toSet()
        var d = LocalDate.now()
        if (d !in days) d = d.minusDays(1)
        var n = 0
        while (d in days) { n++; d = d.minusDays(1) }
        return n
    }

    /** Keypoint tree with answered/correct counts (latest result per question) and capacity 0–100. */
    fun keypoints(u: User, sid: Long): List<KeypointNode> {
        subject(sid)
        val latest = records(u.id, sid).filter { it.result != AnswerResult.UNANSWERED }.associate { it.qid to it.result }
        fun node(k: CatKeypoint, level: Int): KeypointNode {
            val qs = cat.questionsUnder(k.id).map { it.id }
            val done = qs.filter { it in latest }
            val objective = done.filter { latest[it] in -1..1 }
            val correct = done.count { latest[it] == AnswerResult.CORRECT }
            return KeypointNode(
                k.id, k.parentId, k.name, level, qs.size, done.size, correct,
                if (objective.isEmpty()) 0 else correct * 100 / objective.size,
                cat.keypoints.filter { it.parentId == k.id }.map { node(it, level + 1) },
            )
        }
        return cat.keypoints.filter { it.subjectId == sid && it.parentId == null }.map { node(it, 1) }
    }

    // ---- favourites / wrong book / notes / feedback ----
    fun favorite(u: User, qid: Long, on: Boolean) {
        cq(qid)
        val m = favs.getOrPut(u.id) { LinkedHashMap() }
        if (on) m.putIfAbsent(qid, Instant.now()) else m.remove(qid)
    }

    fun wrongCount(u: User, qid: Long) = wrong[u.id]?.get(qid)?.first ?: 0
    fun removeWrong(u: User, qid: Long) { wrong[u.id]?.remove(qid) }

    fun note(u: User, qid: Long, text: String?) {
        cq(qid)
        val m = notes.getOrPut(u.id) { mutableMapOf() }
        if (text == null) m.remove(qid) else m[qid] = text.trim().ifBlank { throw Fail(40000, "笔记内容不能为空") }
    }

    fun feedback(u: User, qid: Long, b: FeedbackReq) {
        cq(qid)
        if (b.content.isBlank()) throw Fail(40000, "请填写反馈内容")
        feedback += Triple(u.id, qid, b)
    }
}
