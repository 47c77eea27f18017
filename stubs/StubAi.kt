// Stand-in for the app's backend, which cannot be had: the AI teacher. There is no model here;
// each reply is put together from the question (stem, correct label, solution, keypoints), from
// the user's graded answers, or from the words of the follow-up question. Conversations,
// messages, the daily quota (from the config) and ratings are kept in memory.
package com.cyrenix.kaogong.stub

import com.cyrenix.kaogong.data.net.*
import java.time.Instant
import java.time.LocalDate
import kotlinx.serialization.json.*

internal class Conv(
    val id: Long, val userId: Long, val mode: String, val questionId: Long?, val exerciseId: Long?,
    val title: String, var updatedAt: Instant,
) {
    val msgs = mutableListOf<AiMsg>()
}

internal class StubAi(private val w: World) {
    private val cat = w.cat
    val convs = linkedMapOf<Long, Conv>()
    /** one entry per reply: user id and day */
    private val used = mutableListOf<Pair<Long, LocalDate>>()

    private val modeNames = mapOf("EXPLAIN" to "题目讲解", "WRONG_REASON" to "错因分析", "KEYPOINT" to "知识点", "STUDY_ADVICE" to "学习建议")

    fun quota(u: User): AiQuota {
        val limit = cat.config.aiDailyLimit
        val n = used.count { it.first == u.id && it.second == LocalDate.now() }
        return AiQuota(limit, n, (limit - n).coerceAtLeast(0))
    }

    private fun spend(u: User) {
        if (!cat.config.aiEnabled) throw Fail(40300, "AI 老师暂未开放")
        if (quota(u).remaining <= 0) throw Fail(ErrorCodes.AI_QUOTA, "今日 AI 次数已用完，明天再来吧")
        used += u.id to LocalDate.now()
    }

    private fun add(c: Conv, role: String, content: String): AiMsg {
        val now = Instant.now()
        c.updatedAt = now
        return AiMsg(w.nextId(), role, content, createdAt = iso(now)).also { c.msgs += it }
    }

    private fun start(u: User, mode: String, qid: Long?, exId: Long?, title: String, ask: String, reply: String): AiStartResp {
        spend(u)
        val c = Conv(w.nextId(), u.id, mode, qid, exId, title, Instant.now())
        convs[c.id] = c
        add(c, "USER", ask)
        return AiStartResp(c.id, add(c, "ASSISTANT", reply))
    }

    fun question(u: User, b: AiQuestionReq): AiStartResp {
        val q = w.cq(b.questionId)
        val name = modeNames[b.mode]?.takeIf { b.mode != "STUDY_ADVICE" } ?: throw Fail(40000, "不支持的模式：${b.mode}")
        val (ask, reply) = when (b.mode) {
            "EXPLAIN" -> "请讲解这道题" to explain(q)
            "WRONG_REASON" -> "我这道题为什么做错了？" to wrongReason(u, q, b.exerciseId)
            else -> "这道题考查哪些知识点？" to keypointTalk(u, q)
        }
        return start(u, b.mode, q.id, b.exerciseId, "$name：${q.stem.take(18)}", ask, reply)
    }

    fun advice(u: User, sid: Long): AiStartResp {
        val s = w.subject(sid)
        return start(u, "STUDY_ADVICE", null, null, "学习建议·${s.name}", "请根据我的做题情况给出学习建议", studyAdvice(u, sid, s.name))
    }

    fun conv(u: User, id: Long) = convs[id]?.takeIf { it.userId == u.id } ?: throw Fail(40400, "对话不存在")

    fun list(u: User, page: Int, size: Int) = convs.values.filter { it.userId == u.id }.sortedByDescending { it.updatedAt }
        .page(page, size).map { AiConversation(it.id, it.mode, it.questionId, it.exerciseId, it.title, iso(it.updatedAt)) }

    fun follow(u: User, id: Long, content: String): AiMsg {
        val c = conv(u, id)
        val text = content.trim().ifBlank { throw Fail(40000, "请输入问题") }
        spend(u)
        add(c, "USER", text)
        return add(c, "ASSISTANT", followReply(u, c, text))
    }

    fun rate(u: User, msgId: Long, rating: Int) {
        val c = convs.values.find { it.userId == u.id && it.msgs.any { m -> m.id == msgId } } ?: throw Fail(40400, "消息不存在")
        val i = c.msgs.indexOfFirst { it.id == msgId }
        if (c.msgs[i].role != "ASSISTANT") throw Fail(40000, "只能评价老师的回复")
        c.msgs[i] = c.msgs[i].copy(rating = rating)
    }

    // ---- replies ----
    private fun kpNames(q: CatQuestion) = q.keypoints.mapNotNull { cat.keypoint[it]?.name }.joinToString("、") { "「$it」" }

    private fun answerLine(q: CatQuestion): String = if (cat.isObjective(q)) {
        val right = cat.correctChoices(q)
        "正确答案：${cat.labels(q, right)}（${right.sorted().joinToString("；") { q.options.getOrElse(it) { "" } }}）。"
    } else "参考答案：${(q.correctAnswer["text"] as? JsonPrimitive)?.contentOrNull ?: "暂无"}"

    private fun explain(q: CatQuestion) = buildString {
        append("这是一道${Catalog.TYPE_NAMES[q.type] ?: "主观题"}，考查${kpNames(q).ifEmpty { "综合能力" }}。\n")
        q.material?.let { append("先读资料：${it.content.take(40)}……\n") }
        append("题目：${q.stem}\n")
        append(answerLine(q)).append("\n")
        append("解题思路：${q.solution ?: "抓住题干关键词，逐项排除。"}")
    }

    /** The user's answer to the question: in the given exercise, else the latest graded one. */
    private fun lastAnswer(u: User, qid: Long, exId: Long?): Pair<Int, Set<Int>>? {
        val e = exId?.let { w.exercises[it] }?.takeIf { it.userId == u.id && qid in it.qids && it.status == 1 }
            ?: w.exercises.values.lastOrNull { it.userId == u.id && it.status == 1 && qid in it.qids }
            ?: return null
        return e.results.getValue(qid) to w.choices(e.answers[qid]?.answer)
    }

    private fun wrongReason(u: User, q: CatQuestion, exId: Long?): String = buildString {
        val last = lastAnswer(u, q.id, exId)
        val right = cat.correctChoices(q)
        val mine = last?.second.orEmpty()
        when (last?.first) {
            null -> append("还没有找到你这道题的作答记录，先看看正确思路：\n")
            AnswerResult.CORRECT -> append("你这道题答对了（${cat.labels(q, mine)}），再巩固一下思路：\n")
            AnswerResult.UNANSWERED -> append("你这道题没有作答。\n")
            AnswerResult.NO_STANDARD -> append("主观题没有唯一答案，对照参考答案检查要点是否齐全。\n")
            AnswerResult.PARTIAL -> append("你选了 ${cat.labels(q, mine)}，漏选了 ${cat.labels(q, right - mine)}。多选题要逐项判断，每个正确选项都要选上。\n")
            else -> {
                append("你选了 ${cat.labels(q, mine)}，")
                val bad = mine - right
                append("其中 ${cat.labels(q, bad)} 是错误选项")
                append(bad.sorted().joinToString("") { "（${q.options.getOrElse(it) { "" }}）" }).append("。\n")
            }
        }
        append(answerLine(q)).append("\n")
        append("解析：${q.solution ?: "暂无解析"}\n")
        append("建议回到${kpNames(q).ifEmpty { "相关知识点" }}做几道同类题巩固。")
    }

    /** The user's graded answers to the questions under a keypoint: (answered, correct). */
    private fun score(u: User, kid: Long): Pair<Int, Int> {
        val ids = cat.questionsUnder(kid).map { it.id }.toSet()
        val recs = w.records(u.id).filter { it.qid in ids && it.result in -1..1 }
        return recs.size to recs.count { it.result == AnswerResult.CORRECT }
    }

    private fun kpLine(u: User, k: CatKeypoint): String {
        val (n, c) = score(u, k.id)
        val parent = k.parentId?.let { cat.keypoint[it]?.name }?.let { "（属于「$it」）" } ?: ""
        val mine = if (n == 0) "你还没有练过" else "你已作答 $n 次，正确率 ${pct(c, n)}%"
        return "「${k.name}」$parent：题库共 ${cat.questionsUnder(k.id).size} 题，$mine。"
    }

    private fun keypointTalk(u: User, q: CatQuestion) = buildString {
        append("本题考查${kpNames(q).ifEmpty { "综合能力" }}。\n")
        q.keypoints.mapNotNull { cat.keypoint[it] }.forEach { append(kpLine(u, it)).append("\n") }
        append("本题要点：${q.solution ?: "暂无解析"}\n")
        append("可以在练习页的「专题练习」里针对这些考点集中练习。")
    }

    private fun studyAdvice(u: User, sid: Long, subject: String) = buildString {
        val recs = w.records(u.id, sid).filter { it.result != AnswerResult.UNANSWERED }
        val leaves = cat.keypoints.filter { k -> k.subjectId == sid && cat.keypoints.none { it.parentId == k.id } }
        if (recs.isEmpty()) {
            append("你在「$subject」还没有交过练习。建议先从这些考点各做一组题，摸清自己的水平：")
            append(leaves.joinToString("、") { "「${it.name}」" }).append("。")
            return@buildString
        }
        val obj = recs.filter { it.result in -1..1 }
        append("你在「$subject」共作答 ${recs.size} 题，客观题正确率 ${pct(obj.count { it.result == AnswerResult.CORRECT }, obj.size)}%。\n")
        val scored = leaves.map { it to score(u, it.id) }
        val weak = scored.filter { it.second.first > 0 }.sortedBy { it.second.second.toDouble() / it.second.first }.take(3)
            .filter { pct(it.second.second, it.second.first) < 80 }
        if (weak.isNotEmpty()) append("薄弱考点：").append(weak.joinToString("；") { (k, s) -> "「${k.name}」正确率 ${pct(s.second, s.first)}%" }).append("。建议优先专项练习。\n")
        else append("已练考点掌握得不错，继续保持。\n")
        val untouched = scored.filter { it.second.first == 0 }.map { it.first.name }
        if (untouched.isNotEmpty()) append("还没练过：${untouched.joinToString("、") { "「$it」" }}，记得补上。\n")
        val wrongs = w.wrongOf(u.id, sid).size
        if (wrongs > 0) append("错题本里有 $wrongs 道题，建议每隔几天重做一遍。")
        else append("目前错题本是空的，可以尝试限时模考检验一下。")
    }

    private fun followReply(u: User, c: Conv, text: String): String = buildString {
        val q = c.questionId?.let { cat.question[it] }
        val named = cat.keypoints.filter { text.contains(it.name) }
        append("关于「${text.take(30)}」：\n")
        when {
            named.isNotEmpty() -> named.forEach { append(kpLine(u, it)).append("\n") }
            q != null && "答案" in text -> append(answerLine(q))
            q != null && ("考点" in text || "知识点" in text) -> append("本题考查${kpNames(q).ifEmpty { "综合能力" }}。")
            q != null -> append("结合这道题来看：${q.solution ?: "暂无解析"}\n").append(answerLine(q))
            else -> append("可以告诉我具体的考点名称，比如${cat.keypoints.take(3).joinToString("、") { "「${it.name}」" }}，我会结合题库和你的练习情况给出建议。")
        }
    }.trimEnd()
}
