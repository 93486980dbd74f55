/*
 * Adapts an item-level content-type function to an index lookup over items.
 */
package com.calvenix.app.ui.main

internal class MissedCallContentTypeAt(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
