package com.cyrenix.kaogong.ui.screens

// Gives no key for any item.
object HistoryItemsDefaultKey : (Any?) -> Nothing? {
    /**
     * The Nothing? return type allows null as the only result.
     */
    override fun invoke(it: Any?) = null
}
