package com.calvenix.app.ui.main.securebox

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

/**
 * One row of the files list; the click and menu handlers are remembered per item
 * so FileRow receives the same instances across recompositions.
 */
@Composable
internal fun LazyItemScope.FilesListItem(items: List<SecureItem>, index: Int, onClick: (SecureItem) -> Unit, onMenu: (SecureItem) -> Unit) {
    // Index must be within items.
    val item = items[index]
    // Rebuilt only when the handler or the item changes; otherwise the earlier instance is reused.
    val onItemClick = remember(onClick, item) { FilesListOnClick(onClick, item) }
    val onItemMenu = remember(onMenu, item) { FilesListOnMenu(onMenu, item) }
    FileRow(item, onItemClick, onItemMenu)
}
