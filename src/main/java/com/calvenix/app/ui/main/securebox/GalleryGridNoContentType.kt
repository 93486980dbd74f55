/*
 * Grid content-type function that ignores its argument and always returns null.
 */
package com.calvenix.app.ui.main.securebox

internal object GalleryGridNoContentType : (Any?) -> Nothing? {
    override fun invoke(it: Any?): Nothing? = null
}
