/*
 * Ignores its argument and always returns null, serving as a content-type function.
 */
package com.calvenix.app.ui.main.securebox

internal object SecureBoxListNoContentType : (Any?) -> Nothing? {
    override fun invoke(it: Any?): Nothing? = null
}
