/*
 * Route templates with {placeholders} sit beside builder functions that fill them in, and each
 * builder writes the same path shape as its template, so the two must change together.
 */
package com.cyrenix.kaogong.ui.nav

/** 路由常量集中处。 */
object Routes {
    // ---- 底部 Tab 根 ----
    const val MAIN = "main"

    // ---- 顶层页面 ----
    const val LOGIN = "login"
    const val SETTINGS = "settings"
    const val HISTORY = "history"

    // ---- 带参路由的模板 ----
    const val EXERCISE = "exercise/{id}"
    const val REPORT = "report/{id}"
    const val SOLUTION = "solution/{id}?onlyWrong={onlyWrong}&start={start}"
    const val QUESTION_LIST = "questions/{kind}"
    const val PAPERS = "papers/{type}"
    // 问AI：conv 打开已有会话；questionId/exerciseId/mode 为进入上下文。
    const val AI_CHAT = "ai/chat?conv={conv}&questionId={questionId}&exerciseId={exerciseId}&mode={mode}"
    const val ANNOUNCEMENT = "announcement/{id}"

    // ---- 带参导航的拼装 ----
    fun exercise(id: Long) = "exercise/$id"
    fun report(id: Long) = "report/$id"
    /**
     * Both query values are always written; for example, solution(7) gives
     * solution/7?onlyWrong=false&start=0.
     */
    fun solution(id: Long, onlyWrong: Boolean = false, start: Int = 0) =
        "solution/$id?onlyWrong=$onlyWrong&start=$start"
    /**
     * The kind and type strings are put in unescaped, so a value containing / or ? would change
     * the route's path or query.
     */
    fun questions(kind: String) = "questions/$kind"
    fun papers(type: String) = "papers/$type"
    /** 打开已有会话。 */
    fun aiConversation(conv: Long) = "ai/chat?conv=$conv"
    /** 从题目上下文进入 AI：questionId 必带；exerciseId 为空时以 -1 占位，mode 指定进入模式。 */
    fun aiQuestion(questionId: Long, exerciseId: Long?, mode: String) =
        "ai/chat?questionId=$questionId&exerciseId=${exerciseId ?: -1L}&mode=$mode"
    /** 以「学习建议」模式进入 AI 对话。 */
    fun aiAdvice() = "ai/chat?mode=STUDY_ADVICE"
    fun announcement(id: Long) = "announcement/$id"
}
