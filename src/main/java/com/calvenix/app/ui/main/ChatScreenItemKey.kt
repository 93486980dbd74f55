package com.calvenix.app.ui.main

/** Default item key for the chat list: no key. */
object ChatScreenItemKey : (Any?) -> Nothing? {
    /**
     * Every item gets null, so none has a key of its own.
     */
    override fun invoke(it: Any?): Nothing? {
        return null
    }
}
