/*
 * Turns a content-type function over contacts into an index-based lookup by applying it to the
 * contact at each list position.
 */
package com.calvenix.app.ui.main

import com.calvenix.network.CalvenixContact

internal class ItemContentTypeAt(
    private val contentType: (Any?) -> Any?,
    private val items: List<CalvenixContact?>
) : (Int) -> Any? {
    override fun invoke(it: Int): Any? {
        return contentType.invoke(items.get(it))
    }
}
