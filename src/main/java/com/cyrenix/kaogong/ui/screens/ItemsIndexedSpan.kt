package com.cyrenix.kaogong.ui.screens

import com.cyrenix.kaogong.data.net.Question

/**
 * Adapts an (index, item) span function to the grid's index-only span lambda. The item is looked
 * up by index, so an index outside items throws.
 */
class ItemsIndexedSpan(
    private val span: (androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope, Int, Question) -> androidx.compose.foundation.lazy.grid.GridItemSpan,
    private val items: List<Question>,
) : (androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope, Int) -> androidx.compose.foundation.lazy.grid.GridItemSpan {
    override fun invoke(lazyGridItemSpanScope: androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope, index: Int): androidx.compose.foundation.lazy.grid.GridItemSpan = span.invoke(lazyGridItemSpanScope, index, items[index])
}
