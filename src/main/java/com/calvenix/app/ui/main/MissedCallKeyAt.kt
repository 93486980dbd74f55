package com.calvenix.app.ui.main

/**
 * The per-item keys for the Missed Calls LazyColumn — positional map of
 * [items] through [key].
 */
internal class MissedCallKeyAt(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    /**
     * Index must be in range of items, or the lookup throws.
     */
    override fun invoke(index: Int): Any? = key(items[index])
}
