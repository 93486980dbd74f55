/*
 * Predicate matching any message whose id equals the given message's id.
 */
package com.calvenix.app.ui.main

class MessageIdMatcher(
    private val msg: ChatMessage,
) : (ChatMessage) -> Boolean {
    override operator fun invoke(it: ChatMessage): Boolean = it.id == msg.id
}
