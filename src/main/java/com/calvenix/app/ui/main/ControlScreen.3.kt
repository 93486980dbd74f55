package com.calvenix.app.ui.main

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.Color
import com.calvenix.app.SessionManager
import com.calvenix.app.ui.call.CallScreen
import com.calvenix.app.ui.call.CallViewModel
import com.calvenix.app.ui.components.CalvenixBottomNavigationBar
import com.calvenix.app.ui.components.CalvenixTab
import com.calvenix.network.CalvenixApiClient
import com.calvenix.network.CalvenixInvite
import com.calvenix.shared.call.AndroidCallSignalingManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
private fun BottomBar(
    hasContacts: Boolean,
    isSubScreenOpenState: MutableState<Boolean>,
    showInviteCreationSheetState: MutableState<Boolean>,
    showHowInvitesWorkSheetState: MutableState<Boolean>,
    showAcceptInviteSheetState: MutableState<Boolean>,
    activeTabState: MutableState<CalvenixTab>,
    controlInvitesOpenState: MutableState<Boolean>,
    controlMissedOpenState: MutableState<Boolean>
) {
    val isSubScreenOpen by isSubScreenOpenState
    val showInviteCreationSheet by showInviteCreationSheetState
    val showHowInvitesWorkSheet by showHowInvitesWorkSheetState
    val showAcceptInviteSheet by showAcceptInviteSheetState
    var activeTab by activeTabState
    var controlInvitesOpen by controlInvitesOpenState
    var controlMissedOpen by controlMissedOpenState
    // The bar is hidden while a sub-screen or any of the three invite sheets is open.
    if (!isSubScreenOpen && !showInviteCreationSheet && !showHowInvitesWorkSheet && !showAcceptInviteSheet) {
        CalvenixBottomNavigationBar(
            currentTab = activeTab,
            onTabSelected = { selectedTab ->
                activeTab = selectedTab
                // Close the invites and missed drill-downs when leaving the Invites tab.
                if (selectedTab != CalvenixTab.INVITES) {
                    controlInvitesOpen = false
                    controlMissedOpen = false
                }
            },
            hasContacts = hasContacts
        )
    }
}

/**
 * Loads invites for the active profile into the given states.
 */
private fun loadInvites(
    apiClient: CalvenixApiClient,
    activeProfileId: Int?,
    coroutineScope: CoroutineScope,
    isLoadingInvitesState: MutableState<Boolean>,
    invitesErrorState: MutableState<String?>,
    invitesListState: MutableState<List<CalvenixInvite>>
) {
    var isLoadingInvites by isLoadingInvitesState
    var invitesError by invitesErrorState
    var invitesList by invitesListState
    // A missing profile clears the loading flag and returns before any request, so the existing
    // list and error are left as they were.
    val profileId = activeProfileId ?: run { isLoadingInvites = false; return }
    // The previous error is cleared before the request starts, so a failure from an earlier load
    // is not shown during a retry.
    isLoadingInvites = true; invitesError = null
    // The token is read once, before the coroutine launches, and is passed on even when it is
    // null.
    val tok = SessionManager.activeAccount?.tokenuuid
    coroutineScope.launch {
        // Requests at most 50 invites. On failure the previous list is kept and only the error
        // text changes.
        apiClient.getInvites(tok, profileId, 50)
            .onSuccess { invitesList = it }
            .onFailure { invitesError = it.message ?: "Failed to load invites" }
        // This runs after either outcome, so the loading flag never stays set once the request
        // returns.
        isLoadingInvites = false
    }
}

/**
 * Dismissing resets the accepted flag, so the next call that arrives starts as not accepted.
 */
@Composable
private fun IncomingCallOverlay(
    activeProfileId: Int?,
    sharedSignalingManager: AndroidCallSignalingManager,
    sharedCallViewModel: CallViewModel,
    incomingCallRoomState: MutableState<String>,
    incomingCallCallerNameState: MutableState<String>,
    incomingCallCallerInitialState: MutableState<String>,
    incomingCallCallerGradientState: MutableState<List<Color>>,
    incomingCallIsVideoState: MutableState<Boolean>,
    incomingCallAcceptedState: MutableState<Boolean>,
    incomingCallIdState: MutableIntState,
    incomingCallSdpOfferState: MutableState<String>,
    showIncomingCallState: MutableState<Boolean>
) {
    val incomingCallRoom by incomingCallRoomState
    val incomingCallCallerName by incomingCallCallerNameState
    val incomingCallCallerInitial by incomingCallCallerInitialState
    val incomingCallCallerGradient by incomingCallCallerGradientState
    val incomingCallIsVideo by incomingCallIsVideoState
    var incomingCallAccepted by incomingCallAcceptedState
    val incomingCallId by incomingCallIdState
    val incomingCallSdpOffer by incomingCallSdpOfferState
    var showIncomingCall by showIncomingCallState
    // isIncoming and isOutgoingCall are always opposites, both driven by whether the call has been
    // accepted.
    CallScreen(
        viewModel = sharedCallViewModel,
        roomName = incomingCallRoom,
        callerName = incomingCallCallerName,
        callerInitial = incomingCallCallerInitial,
        callerGradient = incomingCallCallerGradient,
        isVideoCall = incomingCallIsVideo,
        isIncoming = !incomingCallAccepted,
        isOutgoingCall = incomingCallAccepted,
        callId = incomingCallId,
        sdpOffer = incomingCallSdpOffer,
        token = SessionManager.activeAccount?.tokenuuid ?: "",
        activeProfileId = activeProfileId ?: 0,
        onNavigateBack = {
            // Dismiss the call overlay
            showIncomingCall = false
            incomingCallAccepted = false
            // Clear the stored call data
            sharedSignalingManager.wipeCallData()
        },
        isOverlay = true
    )
}
