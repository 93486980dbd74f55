package com.calvenix.app.ui.main

/**
 * Maps a list index to its item's key; index must be in range. The chat list's default content
 * type (no type for any item) is [NullContentType].
 */
internal class ChatScreenItemKey(
    private val key: (Any?) -> Any,
    private val items: List<Any?>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
