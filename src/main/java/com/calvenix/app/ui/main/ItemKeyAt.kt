/*
 * Applies a per-item key function to the contact at a given list index.
 */
package com.calvenix.app.ui.main

import com.calvenix.network.CalvenixContact

internal class ItemKeyAt(
    private val key: (Any?) -> Any,
    private val items: List<CalvenixContact?>
) : (Int) -> Any {
    override fun invoke(it: Int): Any {
        return key.invoke(items.get(it))
    }
}
