package com.calvenix.app.ui.main

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.util.Log
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import androidx.core.content.ContextCompat
import com.calvenix.app.R
import com.calvenix.app.ui.components.CalvenixTab
import com.calvenix.network.CalvenixContact
import com.calvenix.network.CalvenixInvite

// Accessors for the control screen's state holders, the startup permission request, and the
// dismissal actions for the message-unavailable dialog and the invite sheets.

private var startupPermsAsked: Boolean
    get() = startupPermsAskedState.value
    /**
     * Each accessor reads and writes its backing state holder, so changes go through that holder.
     * The setter is private, so only this file can write.
     */
    private set(value) { startupPermsAskedState.value = value }

/**
 * This only logs the result. A denial changes no state, and because startupPermsAsked is already
 * true, no second request follows.
 */
internal fun onStartupPermsResult(result: Map<String, Boolean>) {
    Log.d("ControlScreen", "startup perms result=$result")
}

// Asks only once for whichever of microphone and (on Android 13+) notification permission is missing.
private fun maybeRequestStartupPermissions(
    context: Context,
    startupPermLauncher: ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>,
) {
    // The flag is set before anything is checked, so a call that finds nothing missing still uses
    // up the single request. Later calls return here even if a permission has since been revoked.
    if (startupPermsAsked) return
    startupPermsAsked = true
    val perms = mutableListOf<String>()
    if (ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) !=
        PackageManager.PERMISSION_GRANTED
    ) {
        perms += Manifest.permission.RECORD_AUDIO
    }
    // POST_NOTIFICATIONS is a runtime permission only from API 33 (TIRAMISU). Below that no grant
    // is needed, so it is never requested there.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) !=
            PackageManager.PERMISSION_GRANTED
        ) {
            perms += Manifest.permission.POST_NOTIFICATIONS
        }
    }
    // The launcher is skipped when nothing is missing, so in that case onStartupPermsResult is not
    // called.
    if (perms.isNotEmpty()) startupPermLauncher.launch(perms.toTypedArray())
}

private var showHowInvitesWorkSheet: Boolean
    get() = showHowInvitesWorkSheetState.value
    private set(value) { showHowInvitesWorkSheetState.value = value }

private var showInviteCreationSheet: Boolean
    get() = showInviteCreationSheetState.value
    private set(value) { showInviteCreationSheetState.value = value }

private var showAcceptInviteSheet: Boolean
    get() = showAcceptInviteSheetState.value
    private set(value) { showAcceptInviteSheetState.value = value }

private var showContactsList: Boolean
    get() = showContactsListState.value
    private set(value) { showContactsListState.value = value }

private var editInviteToEdit: CalvenixInvite?
    get() = editInviteToEditState.value
    private set(value) { editInviteToEditState.value = value }

private var contactsList: List<CalvenixContact>
    get() = contactsListState.value
    private set(value) { contactsListState.value = value }


private var isLoadingContacts: Boolean
    get() = isLoadingContactsState.value
    private set(value) { isLoadingContactsState.value = value }

private var contactsError: String?
    get() = contactsErrorState.value
    private set(value) { contactsErrorState.value = value }

private var contactsHasMore: Boolean
    get() = contactsHasMoreState.value
    private set(value) { contactsHasMoreState.value = value }

/**
 * Int-valued holders go through intValue, the primitive accessor, rather than a boxed value.
 */
private var contactsOffset: Int
    get() = contactsOffsetState.intValue
    private set(value) { contactsOffsetState.intValue = value }

private var isLoadingMoreContacts: Boolean
    get() = isLoadingMoreContactsState.value
    private set(value) { isLoadingMoreContactsState.value = value }

private var contactsLoadAttempted: Boolean
    get() = contactsLoadAttemptedState.value
    private set(value) { contactsLoadAttemptedState.value = value }

private var activeTab: CalvenixTab
    get() = activeTabState.value
    private set(value) { activeTabState.value = value }

private var lastContactsCount: Int
    get() = lastContactsCountState.intValue
    private set(value) { lastContactsCountState.intValue = value }

private var controlInvitesOpen: Boolean
    get() = controlInvitesOpenState.value
    private set(value) { controlInvitesOpenState.value = value }

private var controlMissedOpen: Boolean
    get() = controlMissedOpenState.value
    private set(value) { controlMissedOpenState.value = value }

private var deepLinkOpenRoom: String?
    get() = deepLinkOpenRoomState.value
    private set(value) { deepLinkOpenRoomState.value = value }

private var showMsgUnavailable: Boolean
    get() = showMsgUnavailableState.value
    private set(value) { showMsgUnavailableState.value = value }

private var contactsVersion: Int
    get() = contactsVersionState.intValue
    private set(value) { contactsVersionState.intValue = value }

private var deepLinkRefreshedFor: String?
    get() = deepLinkRefreshedForState.value
    private set(value) { deepLinkRefreshedForState.value = value }

private fun hideMsgUnavailable() {
    showMsgUnavailable = false
}

@Composable
private fun MsgUnavailableButton() {
    // The button only hides the dialog and changes no other state.
    TextButton(onClick = { hideMsgUnavailable() }) { Text(stringResource(R.string.done)) }
}

/**
 * All three invite sheets close together, so dismissing any one of them leaves none open.
 * editInviteToEdit and showContactsList are left as they are.
 */
private fun hideInviteSheets() {
    showInviteCreationSheet = false
    showHowInvitesWorkSheet = false
    showAcceptInviteSheet = false
}

private var invitesList: List<CalvenixInvite>
    get() = invitesListState.value
    private set(value) { invitesListState.value = value }

private var isLoadingInvites: Boolean
    get() = isLoadingInvitesState.value
    private set(value) { isLoadingInvitesState.value = value }

private var invitesError: String?
    get() = invitesErrorState.value
    private set(value) { invitesErrorState.value = value }

private var showIncomingCall: Boolean
    get() = showIncomingCallState.value
    private set(value) { showIncomingCallState.value = value }

private var incomingCallRoom: String?
    get() = incomingCallRoomState.value
    private set(value) { incomingCallRoomState.value = value }

private var incomingCallId: Int
    get() = incomingCallIdState.intValue
    private set(value) { incomingCallIdState.intValue = value }

private var incomingCallSdpOffer: String?
    get() = incomingCallSdpOfferState.value
    private set(value) { incomingCallSdpOfferState.value = value }

private var incomingCallCallerName: String?
    get() = incomingCallCallerNameState.value
    private set(value) { incomingCallCallerNameState.value = value }

private var incomingCallIsVideo: Boolean
    get() = incomingCallIsVideoState.value
    private set(value) { incomingCallIsVideoState.value = value }
