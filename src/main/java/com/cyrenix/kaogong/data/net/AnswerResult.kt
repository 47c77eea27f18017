package com.cyrenix.kaogong.data.net

/** Answer result codes */
object AnswerResult {
    /**
     * Not a ranked scale: UNANSWERED and NO_STANDARD fall outside -1..1.
     */
    const val CORRECT = 1
    const val PARTIAL = 0
    const val WRONG = -1
    const val UNANSWERED = 10  // 未作答
    const val NO_STANDARD = 5  // 无标准答案
}
