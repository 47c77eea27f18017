/*
 * Draws one numbered cell of the answer-card grid for each question, showing whether it is
 * answered, marked or the pager's current page. Tapping a cell closes the card and jumps the pager
 * to that question.
 */
package com.cyrenix.kaogong.ui.screens

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.foundation.pager.PagerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import com.cyrenix.kaogong.data.net.Question

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class ItemsIndexedItemContent(
    private val items: List<Question>,
    private val vm: ExerciseViewModel,
    private val pager: PagerState,
    private val scope: CoroutineScope,
    private val showCard: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke(lazyGridItemScope: LazyGridItemScope, index: Int) {
        val q = items[index]
        // A question with no stored answer is shown as a default AnswerState.
        val a = vm.answers[q.id] ?: AnswerState()
        // num is one-based, so index 0 shows 1. scrollToPage jumps without the animation used for
        // auto-advance.
        CardCell(
            num = index + 1, answered = a.answered(q), marked = a.marked,
            current = index == pager.currentPage,
            onClick = { showCard.value = false; scope.launch { pager.scrollToPage(index) } },
        )
    }
}
