@file:JvmName("ControlScreenKt")

package com.calvenix.app.ui.main

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.calvenix.app.ui.components.ContactItem
import com.calvenix.app.ui.components.CalvenixTab
import com.calvenix.app.ui.security.InactivityTracker
import com.calvenix.crypto.SecureStorageManager
import com.calvenix.network.CalvenixApiClient
import com.calvenix.network.CalvenixInvite
import kotlinx.coroutines.CoroutineScope

// Event handlers used by the ControlScreen lambdas to open, close and refresh its sheets, tabs and lists.

internal fun onSubScreenOpenChanged(isSubScreenOpen: MutableState<Boolean>, it: Boolean) {
    // The new value is passed on unchanged. The invites and secondary handlers below write the
    // same isSubScreenOpen state.
    setIsSubScreenOpen(isSubScreenOpen, it)
}

internal fun onContactsRefresh(
    coroutineScope: CoroutineScope,
    isLoadingContacts: MutableState<Boolean>,
    contactsError: MutableState<String?>,
    contactsOffset: MutableIntState,
    apiClient: CalvenixApiClient,
    secureStorage: SecureStorageManager,
    activeProfileId: Int?,
    contactsList: MutableState<List<ContactItem>>,
    contactsHasMore: MutableState<Boolean>,
    showContactsList: MutableState<Boolean>,
    contactsLoadAttempted: MutableState<Boolean>,
    contactsVersion: MutableIntState
) {
    // The arguments are positional and several share the type MutableState<Boolean>, so a swapped
    // pair still compiles; keep this order in step with refreshContacts and the other call sites
    // below.
    refreshContacts(
        coroutineScope, isLoadingContacts, contactsError, contactsOffset, apiClient, secureStorage,
        activeProfileId, contactsList, contactsHasMore, showContactsList, contactsLoadAttempted, contactsVersion
    )
}

internal fun onLoadMoreContacts(
    coroutineScope: CoroutineScope,
    isLoadingMoreContacts: MutableState<Boolean>,
    contactsHasMore: MutableState<Boolean>,
    apiClient: CalvenixApiClient,
    contactsOffset: MutableIntState,
    contactsList: MutableState<List<ContactItem>>
) {
    // Paging needs only the offset, the list and the paging flags. It takes no profile id, storage
    // or error state.
    loadMoreContacts(coroutineScope, isLoadingMoreContacts, contactsHasMore, apiClient, contactsOffset, contactsList)
}

internal fun onAcceptInviteClick(showAcceptInviteSheet: MutableState<Boolean>) {
    setShowAcceptInviteSheet(showAcceptInviteSheet, true)
}

internal fun onCreateInviteClick(showInviteCreationSheet: MutableState<Boolean>) {
    setShowInviteCreationSheet(showInviteCreationSheet, true)
}

internal fun onDeepLinkRoomConsumed(deepLinkOpenRoom: MutableState<String?>) {
    // Setting the value to null marks the deep-link room as handled, so the same link is not acted
    // on again.
    setDeepLinkOpenRoom(deepLinkOpenRoom, null)
}

internal fun onContactsRetry(
    coroutineScope: CoroutineScope,
    isLoadingContacts: MutableState<Boolean>,
    contactsError: MutableState<String?>,
    contactsOffset: MutableIntState,
    apiClient: CalvenixApiClient,
    secureStorage: SecureStorageManager,
    activeProfileId: Int?,
    contactsList: MutableState<List<ContactItem>>,
    contactsHasMore: MutableState<Boolean>,
    showContactsList: MutableState<Boolean>,
    contactsLoadAttempted: MutableState<Boolean>,
    contactsVersion: MutableIntState
) {
    // Retry takes the same refresh path as pull-to-refresh, with identical arguments.
    refreshContacts(
        coroutineScope, isLoadingContacts, contactsError, contactsOffset, apiClient, secureStorage,
        activeProfileId, contactsList, contactsHasMore, showContactsList, contactsLoadAttempted, contactsVersion
    )
}

internal fun onEmptyContactsAcceptInviteClick(showAcceptInviteSheet: MutableState<Boolean>) {
    setShowAcceptInviteSheet(showAcceptInviteSheet, true)
}

internal fun onHowInvitesWorkClick(showHowInvitesWorkSheet: MutableState<Boolean>) {
    setShowHowInvitesWorkSheet(showHowInvitesWorkSheet, true)
}

internal fun onCloseMissed(controlMissedOpen: MutableState<Boolean>) {
    setControlMissedOpen(controlMissedOpen, false)
}

internal fun onOpenInvites(controlInvitesOpen: MutableState<Boolean>) {
    setControlInvitesOpen(controlInvitesOpen, true)
}

internal fun onOpenMissed(controlMissedOpen: MutableState<Boolean>) {
    setControlMissedOpen(controlMissedOpen, true)
}

internal fun onLockClick() {
    // This needs no screen state; it calls the shared InactivityTracker directly.
    InactivityTracker.lock()
}

internal fun onShowContactsTab(activeTab: MutableState<CalvenixTab>) {
    setActiveTab(activeTab, CalvenixTab.CONTACTS)
}

internal fun onCloseInvites(controlInvitesOpen: MutableState<Boolean>) {
    setControlInvitesOpen(controlInvitesOpen, false)
}

internal fun onInvitesCreateClick(showInviteCreationSheet: MutableState<Boolean>) {
    setShowInviteCreationSheet(showInviteCreationSheet, true)
}

internal fun onInvitesAcceptClick(showAcceptInviteSheet: MutableState<Boolean>) {
    setShowAcceptInviteSheet(showAcceptInviteSheet, true)
}

internal fun onInvitesHowItWorksClick(showHowInvitesWorkSheet: MutableState<Boolean>) {
    setShowHowInvitesWorkSheet(showHowInvitesWorkSheet, true)
}

internal fun onInvitesRefresh(
    activeProfileId: Int?,
    coroutineScope: CoroutineScope,
    isLoadingInvites: MutableState<Boolean>,
    invitesError: MutableState<String?>,
    apiClient: CalvenixApiClient,
    invitesList: MutableState<List<CalvenixInvite>>
) {
    // Unlike refreshContacts, refreshInvites takes activeProfileId first. Mixing up the two orders
    // would pass the wrong values.
    refreshInvites(activeProfileId, coroutineScope, isLoadingInvites, invitesError, apiClient, invitesList)
}

// Opens the creation sheet for a new invite rather than an edit.
internal fun onInvitesNewInvite(
    editInviteToEdit: MutableState<CalvenixInvite?>,
    showInviteCreationSheet: MutableState<Boolean>
) {
    // The edit target is set to null before the sheet is asked to show, so the sheet never appears
    // while the last edited invite is still set.
    setEditInviteToEdit(editInviteToEdit, null)
    setShowInviteCreationSheet(showInviteCreationSheet, true)
}

internal fun onInvitesAcceptInviteClick(showAcceptInviteSheet: MutableState<Boolean>) {
    setShowAcceptInviteSheet(showAcceptInviteSheet, true)
}

internal fun onInvitesRetry(
    activeProfileId: Int?,
    coroutineScope: CoroutineScope,
    isLoadingInvites: MutableState<Boolean>,
    invitesError: MutableState<String?>,
    apiClient: CalvenixApiClient,
    invitesList: MutableState<List<CalvenixInvite>>
) {
    refreshInvites(activeProfileId, coroutineScope, isLoadingInvites, invitesError, apiClient, invitesList)
}

internal fun onEditInvite(
    editInviteToEdit: MutableState<CalvenixInvite?>,
    showInviteCreationSheet: MutableState<Boolean>,
    invite: CalvenixInvite
) {
    // The invite is stored before the sheet is shown, so the sheet is already tied to it when it
    // opens.
    setEditInviteToEdit(editInviteToEdit, invite)
    setShowInviteCreationSheet(showInviteCreationSheet, true)
}

internal fun onInvitesSubScreenOpenChanged(isSubScreenOpen: MutableState<Boolean>, it: Boolean) {
    setIsSubScreenOpen(isSubScreenOpen, it)
}

internal fun onSecondarySubScreenOpenChanged(isSubScreenOpen: MutableState<Boolean>, it: Boolean) {
    setIsSubScreenOpen(isSubScreenOpen, it)
}

internal fun onHowInvitesWorkDismiss(showHowInvitesWorkSheet: MutableState<Boolean>) {
    setShowHowInvitesWorkSheet(showHowInvitesWorkSheet, false)
}

internal fun onHowInvitesWorkCreateInvite(
    showHowInvitesWorkSheet: MutableState<Boolean>,
    showInviteCreationSheet: MutableState<Boolean>
) {
    // The explainer sheet is closed before the creation sheet is opened, so the two are never
    // requested open together.
    setShowHowInvitesWorkSheet(showHowInvitesWorkSheet, false)
    setShowInviteCreationSheet(showInviteCreationSheet, true)
}

internal fun onInviteCreationDone(
    showInviteCreationSheet: MutableState<Boolean>,
    editInviteToEdit: MutableState<CalvenixInvite?>,
    activeProfileId: Int?,
    coroutineScope: CoroutineScope,
    isLoadingInvites: MutableState<Boolean>,
    invitesError: MutableState<String?>,
    apiClient: CalvenixApiClient,
    invitesList: MutableState<List<CalvenixInvite>>
) {
    setShowInviteCreationSheet(showInviteCreationSheet, false)
    setEditInviteToEdit(editInviteToEdit, null)
    // The sheet is hidden and the edit target cleared first, so the next time the sheet opens it
    // does not start from the invite just saved. The list reload comes last.
    refreshInvites(activeProfileId, coroutineScope, isLoadingInvites, invitesError, apiClient, invitesList)
}

// After accepting an invite both the invites and the contacts lists are reloaded.
internal fun onAcceptInviteDone(
    showAcceptInviteSheet: MutableState<Boolean>,
    activeProfileId: Int?,
    coroutineScope: CoroutineScope,
    isLoadingInvites: MutableState<Boolean>,
    invitesError: MutableState<String?>,
    apiClient: CalvenixApiClient,
    invitesList: MutableState<List<CalvenixInvite>>,
    isLoadingContacts: MutableState<Boolean>,
    contactsError: MutableState<String?>,
    contactsOffset: MutableIntState,
    secureStorage: SecureStorageManager,
    contactsList: MutableState<List<ContactItem>>,
    contactsHasMore: MutableState<Boolean>,
    showContactsList: MutableState<Boolean>,
    contactsLoadAttempted: MutableState<Boolean>,
    contactsVersion: MutableIntState
) {
    setShowAcceptInviteSheet(showAcceptInviteSheet, false)
    // Both reloads are launched in the same scope with the same client and profile id. Neither
    // call waits for the other to finish.
    refreshInvites(activeProfileId, coroutineScope, isLoadingInvites, invitesError, apiClient, invitesList)
    refreshContacts(
        coroutineScope, isLoadingContacts, contactsError, contactsOffset, apiClient, secureStorage,
        activeProfileId, contactsList, contactsHasMore, showContactsList, contactsLoadAttempted, contactsVersion
    )
}

internal fun onShowContactsTabAndRefresh(
    activeTab: MutableState<CalvenixTab>,
    coroutineScope: CoroutineScope,
    isLoadingContacts: MutableState<Boolean>,
    contactsError: MutableState<String?>,
    contactsOffset: MutableIntState,
    apiClient: CalvenixApiClient,
    secureStorage: SecureStorageManager,
    activeProfileId: Int?,
    contactsList: MutableState<List<ContactItem>>,
    contactsHasMore: MutableState<Boolean>,
    showContactsList: MutableState<Boolean>,
    contactsLoadAttempted: MutableState<Boolean>,
    contactsVersion: MutableIntState
) {
    // The tab is switched first, so the contacts view is active when the reload starts.
    setActiveTab(activeTab, CalvenixTab.CONTACTS)
    refreshContacts(
        coroutineScope, isLoadingContacts, contactsError, contactsOffset, apiClient, secureStorage,
        activeProfileId, contactsList, contactsHasMore, showContactsList, contactsLoadAttempted, contactsVersion
    )
}
