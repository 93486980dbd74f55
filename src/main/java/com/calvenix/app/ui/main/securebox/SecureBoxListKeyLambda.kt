package com.calvenix.app.ui.main.securebox

// Maps a list index to the key of the item at that index.
internal class SecureBoxListKeyLambda(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    /**
     * An index outside the bounds of items throws IndexOutOfBoundsException.
     */
    override fun invoke(i: Int): Any = key(items[i])
}
