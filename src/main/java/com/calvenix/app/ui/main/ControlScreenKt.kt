package com.calvenix.app.ui.main

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import com.calvenix.app.SessionManager
import com.calvenix.app.service.ContactNameCache
import com.calvenix.crypto.MessageCrypto
import com.calvenix.crypto.SecureStorageManager
import com.calvenix.network.CalvenixApiClient
import com.calvenix.network.CalvenixContact
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private fun refreshContacts(
    coroutineScope: CoroutineScope,
    isLoadingContactsState: MutableState<Boolean>,
    contactsErrorState: MutableState<String?>,
    contactsOffsetState: MutableIntState,
    apiClient: CalvenixApiClient,
    secureStorage: SecureStorageManager,
    activeProfileId: Int?,
    contactsListState: MutableState<List<CalvenixContact>>,
    contactsHasMoreState: MutableState<Boolean>,
    showContactsListState: MutableState<Boolean>,
    contactsLoadAttemptedState: MutableState<Boolean>,
    contactsVersionState: MutableIntState
) {
    var isLoadingContacts by isLoadingContactsState
    var contactsError by contactsErrorState
    var contactsOffset by contactsOffsetState
    var contactsList by contactsListState
    var contactsHasMore by contactsHasMoreState
    var showContactsList by showContactsListState
    var contactsLoadAttempted by contactsLoadAttemptedState
    var contactsVersion by contactsVersionState

    val tokenuuid = SessionManager.activeAccount?.tokenuuid ?: return
    isLoadingContacts = true
    contactsError = null
    contactsOffset = 0
    coroutineScope.launch {
        val result = apiClient.getContacts(tokenuuid, limit = 100, offset = 0)
        if (result.isSuccess) {
            val data = result.getOrNull()
            contactsList = data?.contacts ?: emptyList()
            contactsHasMore = data?.hasMore ?: false
            contactsOffset = contactsList.size
            if (contactsList.isNotEmpty()) {
                showContactsList = true
                // The new-user flag is cleared only once at least one contact exists.
                secureStorage.setNewUser(false, activeProfileId)
            }

            ContactNameCache.putAll(contactsList)

            // Re-encrypt contact data that is not yet in the zkcd1 format and upload it
            val phrase = SessionManager.activeAccount?.cryptoPhrase
            if (!phrase.isNullOrEmpty()) {
                for (contact in contactsList) {
                    val enc = contact.encryptedContactData
                    // Only blobs without the "zkcd1:" prefix are rewritten, so a contact
                    // re-uploaded in that format is skipped on later refreshes.
                    if (!enc.isNullOrEmpty() && !enc.startsWith("zkcd1:")) {
                        val fields = MessageCrypto.decryptContactData(enc, phrase)
                        val mk = fields["mk"] ?: ""
                        // Without an mk value no new blob is built and the contact keeps its old
                        // data.
                        if (mk.isNotEmpty()) {
                            // Empty decrypted fields fall back to the plain values already on the
                            // contact.
                            val dn = fields["dn"]?.takeIf { it.isNotEmpty() } ?: contact.displayName
                            val ph = fields["ph"]?.takeIf { it.isNotEmpty() } ?: contact.contactPhotoUrl
                            val un = fields["un"]?.takeIf { it.isNotEmpty() } ?: contact.toUsername
                            val blob = MessageCrypto.encryptContactData(mk, dn, ph, un, phrase)
                            if (blob.isNotEmpty()) {
                                // Each upload runs as its own child coroutine, so the loading
                                // flags below are set before the uploads finish.
                                launch {
                                    updateContactBlob(apiClient, tokenuuid, contact, blob)
                                }
                            }
                        }
                    }
                }
            }
        } else {
            contactsError = result.exceptionOrNull()?.message ?: "connection_error"
        }
        isLoadingContacts = false
        contactsLoadAttempted = true
        // Bumped on success and failure alike, so observers react even when the list is unchanged.
        contactsVersion++
    }
}

private fun loadMoreContacts(
    coroutineScope: CoroutineScope,
    isLoadingMoreContactsState: MutableState<Boolean>,
    contactsHasMoreState: MutableState<Boolean>,
    apiClient: CalvenixApiClient,
    contactsOffsetState: MutableIntState,
    contactsListState: MutableState<List<CalvenixContact>>
) {
    var isLoadingMoreContacts by isLoadingMoreContactsState
    var contactsHasMore by contactsHasMoreState
    var contactsOffset by contactsOffsetState
    var contactsList by contactsListState

    // Skipping while a page is in flight keeps the same offset from being fetched and appended
    // twice.
    if (isLoadingMoreContacts || !contactsHasMore) return
    val tokenuuid = SessionManager.activeAccount?.tokenuuid ?: return
    isLoadingMoreContacts = true
    coroutineScope.launch {
        val result = apiClient.getContacts(tokenuuid, limit = 100, offset = contactsOffset)
        if (result.isSuccess) {
            val data = result.getOrNull()
            val newContacts = data?.contacts ?: emptyList()
            contactsList = contactsList + newContacts
            contactsHasMore = data?.hasMore ?: false
            // The next offset is the total loaded, e.g. 100 then 100 + 37 = 137.
            contactsOffset = contactsList.size
        }
        // On failure the offset and hasMore stay as they were, so the next call retries the same
        // page.
        isLoadingMoreContacts = false
    }
}
