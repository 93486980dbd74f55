package com.calvenix.app.ui.main.securebox

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

// Maps a grid index to the span of the item at that position.
internal class GalleryGridSpan(
    private val span: (LazyGridItemSpanScope, SecureItem) -> GridItemSpan,
    private val items: List<SecureItem>,
) : (LazyGridItemSpanScope, Int) -> GridItemSpan {
    /**
     * Index must be within items; the scope passes through unchanged so span can read maxLineSpan.
     */
    override fun invoke(scope: LazyGridItemSpanScope, index: Int): GridItemSpan = span(scope, items[index])
}
