package com.calvenix.app.ui.main.securebox

// Maps a list index to the content type of the item at that index.
internal class SecureBoxListContentTypeLambda(
    private val contentType: (Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    /**
     * An index outside the bounds of items throws IndexOutOfBoundsException.
     */
    override fun invoke(i: Int): Any = contentType(items[i])
}
