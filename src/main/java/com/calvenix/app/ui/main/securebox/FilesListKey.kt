/*
 * Turns a per-item key function into an index lookup over items.
 */
package com.calvenix.app.ui.main.securebox

internal class FilesListKey(private val key: (SecureItem) -> Any, private val items: List<SecureItem>) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
