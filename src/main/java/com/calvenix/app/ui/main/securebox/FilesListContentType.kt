/*
 * Adapts a per-item content-type function to index lookups over items.
 */
package com.calvenix.app.ui.main.securebox

internal class FilesListContentType(private val contentType: (SecureItem) -> Any?, private val items: List<SecureItem>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
