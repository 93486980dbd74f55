/*
 * Maps a list index to the content type of the item at that index.
 */
package com.calvenix.app.ui.main

internal class IndexedContentTypeLookup(
    private val contentType: (Any) -> Any?,
    private val items: List<Any>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        // The index must be within items.
        return contentType(items[index])
    }
}
