/*
 * Renders one pager page per question and forwards answer choices and text edits to the view
 * model. Unanswered questions fall back to a fresh AnswerState.
 */
package com.cyrenix.kaogong.ui.screens

import androidx.compose.foundation.pager.PagerScope
import androidx.compose.foundation.pager.PagerState
import androidx.compose.runtime.Composable

import com.cyrenix.kaogong.data.net.Question

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class ExercisePagerPage(
    private val qs: List<Question>,
    private val vm: ExerciseViewModel,
    private val scope: CoroutineScope,
    private val pager: PagerState,
) {
    @Composable
    operator fun invoke(pagerScope: PagerScope, page: Int) {
        // page must lie in 0..qs.lastIndex, because the list is indexed directly.
        val q = qs[page]
        // Only single-choice answers auto-advance, and never from the last page. With five
        // questions, a choice on page 4 stays put, while a choice on page 2 scrolls to page 3
        // after 250 ms.
        QuestionPage(
            q = q, index = page, total = qs.size,
            state = vm.answers[q.id] ?: AnswerState(),
            onChoose = {
                    label -> vm.choose(q, label)
                if (!q.isMulti && page < qs.lastIndex) {
                    // Short pause before moving on to the next question
                    scope.launch { delay(250); pager.animateScrollToPage(page + 1) }
                }
            },
            onTextChange = { t -> vm.setText(q, t) },
        )
    }
}
