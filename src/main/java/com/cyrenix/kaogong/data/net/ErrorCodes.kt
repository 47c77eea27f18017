/*
 * Gives integer error codes compile-time constant names, so callers compare codes by name rather
 * than raw number.
 */
package com.cyrenix.kaogong.data.net

object ErrorCodes {
    const val UNAUTHORIZED = 40100
    const val TOKEN_EXPIRED = 40101
    const val ACCOUNT_DISABLED = 40103
    const val AI_QUOTA = 42901
    const val EXERCISE_SUBMITTED = 40902
    const val NO_QUESTIONS = 40904
}
