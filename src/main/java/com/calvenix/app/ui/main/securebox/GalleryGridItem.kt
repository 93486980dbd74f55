package com.calvenix.app.ui.main.securebox

import android.graphics.Bitmap

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateMap

import com.calvenix.network.CalvenixApiClient

/**
 * One cell of the gallery grid; the click and menu handlers are remembered per item
 * so GalleryCell receives the same instances across recompositions.
 */
@Composable
internal fun LazyGridItemScope.GalleryGridItem(
    items: List<SecureItem>,
    index: Int,
    apiClient: CalvenixApiClient,
    token: String,
    profileId: Int,
    cache: SnapshotStateMap<String, Bitmap?>,
    onClick: (SecureItem) -> Unit,
    onMenu: (SecureItem) -> Unit,
) {
    // Index must be within items.
    val item = items[index]
    // Rebuilt only when the handler or item changes, keeping the callbacks GalleryCell receives
    // stable.
    val onItemClick = remember(onClick, item) { GalleryGridOnClick(onClick, item) }
    val onItemMenu = remember(onMenu, item) { GalleryGridOnMenu(onMenu, item) }
    // Every cell receives the caller's cache map, token and profile id unchanged.
    GalleryCell(item, apiClient, token, profileId, cache, onItemClick, onItemMenu)
}
