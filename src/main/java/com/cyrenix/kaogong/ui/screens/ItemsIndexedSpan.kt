/*
 * Adapts a span function that takes the scope, index and question to the scope-and-index form,
 * fetching the question from items at that index.
 */
package com.cyrenix.kaogong.ui.screens

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope
import com.cyrenix.kaogong.data.net.Question

class ItemsIndexedSpan(
    private val span: (LazyGridItemSpanScope, Int, Question) -> GridItemSpan,
    private val items: List<Question>,
) : (LazyGridItemSpanScope, Int) -> GridItemSpan {
    override fun invoke(lazyGridItemSpanScope: LazyGridItemSpanScope, index: Int): GridItemSpan = span(lazyGridItemSpanScope, index, items[index])
}
