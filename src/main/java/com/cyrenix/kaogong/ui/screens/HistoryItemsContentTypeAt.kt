package com.cyrenix.kaogong.ui.screens

// Looks up the content type of the item at the given index.
class HistoryItemsContentTypeAt(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    /**
     * An index outside 0 until items.size throws before contentType runs.
     */
    override fun invoke(index: Int) = contentType(items[index])
}
