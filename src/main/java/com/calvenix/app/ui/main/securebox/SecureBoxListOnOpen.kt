/*
 * Wraps an open callback and one fixed item into a no-argument handler.
 */
package com.calvenix.app.ui.main.securebox

internal class SecureBoxListOnOpen(private val onOpen: (SecureItem) -> Unit, private val item: SecureItem) : () -> Unit {
    override fun invoke() = onOpen(item)
}
