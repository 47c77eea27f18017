package com.cyrenix.kaogong.ui.screens

import com.cyrenix.kaogong.data.net.Question

class ItemsIndexedContentType(
    private val items: List<Question>,
) : (Int) -> Any? {
    // No content type; the item lookup only checks the index
    override fun invoke(index: Int): Any? {
        // Indexing throws for an out-of-range index, and the item itself is discarded.
        items[index]
        return null
    }
}
