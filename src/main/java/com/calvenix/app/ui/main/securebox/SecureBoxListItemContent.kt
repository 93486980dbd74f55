package com.calvenix.app.ui.main.securebox

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

// List item content: one card per item, forwarding open and menu taps with that item.
internal class SecureBoxListItemContent(
    private val items: List<SecureItem>,
    private val onOpen: (SecureItem) -> Unit,
    private val onMenu: (SecureItem) -> Unit,
) {
    @Composable
    fun LazyItemScope.Content(i: Int) {
        // The item is read once, so both callbacks receive this same item rather than looking it
        // up by index again later.
        val item = items[i]
        VaultItemCard(
            item = item,
            onClick = { onOpen(item) },
            onMenu = { onMenu(item) },
        )
    }
}
