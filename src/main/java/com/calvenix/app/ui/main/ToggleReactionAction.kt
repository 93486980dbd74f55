/*
 * Toggles the current user's reaction with a given emoji on one message. It decides from the
 * message's captured reactions whether to remove or add, then calls the matching API. After that
 * it replaces the message in the shared list with a copy holding an updated reaction map.
 */
package com.calvenix.app.ui.main

import androidx.compose.runtime.snapshots.SnapshotStateList
import com.calvenix.network.CalvenixApiClient
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class ToggleReactionAction(
    private val coroutineScope: CoroutineScope,
    private val messages: SnapshotStateList<ChatMessage>,
    private val msg: ChatMessage,
    private val myProfileId: Int,
    private val apiClient: CalvenixApiClient,
    private val token: String
) : (String) -> Unit {
    override fun invoke(emoji: String) {
        coroutineScope.launch {
            val reactionList = msg.reactions[emoji].orEmpty()
            // Reactions map each emoji to profile ids. Whether our own id is present decides the
            // direction of the toggle.
            val alreadyReacted = reactionList.contains(myProfileId)
            if (alreadyReacted) {
                apiClient.removeReaction(token, msg.id, emoji)
                // The message is found again by id. If it is no longer in the list, only the
                // server call takes effect.
                val idx = messages.indexOfFirst { it.id == msg.id }
                if (idx >= 0) {
                    val updated = messages[idx].reactions.toMutableMap()
                    // For {"👍": [5, 7]} and id 7 the list becomes [5]. If it was just [7], the
                    // next line removes the key entirely.
                    updated[emoji] = updated[emoji].orEmpty() - myProfileId
                    if (updated[emoji]?.isEmpty() == true) updated.remove(emoji)
                    // The element is replaced with a copy instead of being mutated, so the
                    // snapshot list records the change.
                    messages[idx] = messages[idx].copy(reactions = updated)
                }
            } else {
                apiClient.addReaction(token, msg.id, emoji)
                val idx = messages.indexOfFirst { it.id == msg.id }
                if (idx >= 0) {
                    val updated = messages[idx].reactions.toMutableMap()
                    updated[emoji] = updated[emoji].orEmpty() + myProfileId
                    messages[idx] = messages[idx].copy(reactions = updated)
                }
            }
        }
    }
}
