package com.calvenix.app.ui.main

/**
 * Maps a list index to its item's key; index must be in range.
 */
internal class ChatScreenItemKey(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
