/*
 * Sealed set of screen states: List carries no data, Create carries a template, and the others
 * carry one item.
 */
package com.calvenix.app.ui.main.securebox

internal sealed class SecureBoxView {
    object List : SecureBoxView()
    data class Create(val tpl: VaultTemplate) : SecureBoxView()
    data class Edit(val item: SecureItem) : SecureBoxView()
    data class View(val item: SecureItem) : SecureBoxView()
    data class ViewImage(val item: SecureItem) : SecureBoxView()
}
