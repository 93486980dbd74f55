/*
 * Creates a group from the selected contacts. It maps them to profile ids, generates a new master
 * key and sends both, with the current group name and token, to createGroup. Success runs
 * onGroupCreated, while a failure result or a thrown exception only clears isCreating. This code
 * never sets isCreating and leaves it untouched on success.
 */
package com.calvenix.app.ui.main

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList

import com.calvenix.crypto.MessageCrypto
import com.calvenix.network.CalvenixApiClient
import com.calvenix.network.CalvenixContact

internal class SubmitNewGroup(
    private val selectedMembers: SnapshotStateList<CalvenixContact>,
    private val apiClient: CalvenixApiClient,
    private val token: String,
    private val groupName: MutableState<String>,
    private val onGroupCreated: () -> Unit,
    private val isCreating: MutableState<Boolean>
) {
    suspend fun invoke() {
        try {
            val memberIds = selectedMembers.map { it.toProfileId }
            val groupMasterKey = MessageCrypto.generateMasterKey()
            val result = apiClient.createGroup(token, groupName.value, memberIds, groupMasterKey)
            result.onSuccess { onGroupCreated() }
            // Leave the creating state so the user can try again.
            result.onFailure { isCreating.value = false }
        } catch (e: Exception) {
            isCreating.value = false
        }
    }
}
