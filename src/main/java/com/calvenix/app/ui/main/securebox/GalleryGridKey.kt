package com.calvenix.app.ui.main.securebox

// Maps a grid index to the key of the item at that position.
internal class GalleryGridKey(
    private val key: (SecureItem) -> Any,
    private val items: List<SecureItem>,
) : (Int) -> Any {
    /**
     * Keys must be unique per item, since lazy grids reject duplicate keys.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
