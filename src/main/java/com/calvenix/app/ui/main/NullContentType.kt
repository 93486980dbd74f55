/*
 * Content-type function that ignores its argument and returns null for every item.
 */
package com.calvenix.app.ui.main

internal object NullContentType : (Any?) -> Nothing? {
    override fun invoke(it: Any?): Nothing? {
        return null
    }
}
