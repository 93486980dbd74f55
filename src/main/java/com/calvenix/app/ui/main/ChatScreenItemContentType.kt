/*
 * Adapts a per-item contentType lambda to an index-based lookup over items.
 */
package com.calvenix.app.ui.main

internal class ChatScreenItemContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
