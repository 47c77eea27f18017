package com.cyrenix.kaogong.ui.screens

// Looks up the key of the item at the given index.
class HistoryItemsKeyAt(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    /**
     * The index must lie within items, or List.get throws IndexOutOfBoundsException.
     */
    override fun invoke(index: Int) = key(items[index])
}
