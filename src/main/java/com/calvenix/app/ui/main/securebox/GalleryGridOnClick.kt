/*
 * No-argument click handler bound to one item, remembered per item by GalleryGridItem.
 */
package com.calvenix.app.ui.main.securebox

internal class GalleryGridOnClick(
    private val onClick: (SecureItem) -> Unit,
    private val item: SecureItem,
) : () -> Unit {
    override fun invoke() = onClick(item)
}
