/*
 * No-argument menu handler bound to one item, remembered per item by GalleryGridItem.
 */
package com.calvenix.app.ui.main.securebox

internal class GalleryGridOnMenu(
    private val onMenu: (SecureItem) -> Unit,
    private val item: SecureItem,
) : () -> Unit {
    override fun invoke() = onMenu(item)
}
