/*
 * Adapts a key function that takes the index and item to one that takes only the index, by looking
 * up the item.
 */
package com.cyrenix.kaogong.ui.screens

import com.cyrenix.kaogong.data.net.Question

class ItemsIndexedKey(
    private val key: (Int, Question) -> Any,
    private val items: List<Question>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}
