package com.calvenix.app.ui.main

import android.util.Log
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.calvenix.app.SessionManager
import com.calvenix.app.service.ContactNameCache
import com.calvenix.app.service.MqttConnectionManager
import com.calvenix.app.service.NotificationNavigator
import com.calvenix.app.service.UnreadTracker
import com.calvenix.app.service.CalvenixConnectionService
import com.calvenix.app.ui.call.CallEngineHolder
import com.calvenix.app.ui.components.CalvenixTab
import com.calvenix.crypto.SecureStorageManager
import com.calvenix.network.CalvenixApiClient
import com.calvenix.network.CalvenixContact
import com.calvenix.network.CalvenixInvite
import com.calvenix.shared.call.AndroidCallSignalingManager
import com.calvenix.shared.network.AndroidMqttClient
import kotlinx.coroutines.launch

@Composable
fun ControlScreen() {
    val context = LocalContext.current
    val secureStorage = SecureStorageManager(context)
    val coroutineScope = rememberCoroutineScope()
    val apiClient      = remember { CalvenixApiClient() }

    val startupPermsAsked = remember { mutableStateOf(false) }
    // The result is ignored; startupPermsAsked limits the request to one per composition.
    val notifPermLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) { }

    val showHowInvitesWorkSheet = remember { mutableStateOf(false) }
    val showInviteCreationSheet = remember { mutableStateOf(false) }
    val showAcceptInviteSheet   = remember { mutableStateOf(false) }
    val showContactsList        = remember { mutableStateOf(false) }
    val editInviteToEdit        = remember { mutableStateOf<CalvenixInvite?>(null) }

    // Derived flow for active account broadcasted elsewhere
    val activeAccountState = SessionManager.activeAccountFlow.collectAsState()

    // Contacts API
    val contactsList           = remember { mutableStateOf<List<CalvenixContact>>(emptyList()) }
    val isLoadingContacts      = remember { mutableStateOf(false) }
    val contactsError          = remember { mutableStateOf<String?>(null) }

    val contactsHasMore        = remember { mutableStateOf(false) }
    val contactsOffset         = remember { mutableIntStateOf(0) }
    val isLoadingMoreContacts  = remember { mutableStateOf(false) }

    // Whether the first contact load attempt has completed, so a confirmed empty list
    // can be told apart from a cached count of 0.
    val contactsLoadAttempted  = remember { mutableStateOf(false) }

    // Seed the initial tab from the last-logged-in profile's newUser flag stored in
    // SecureStorageManager: new users open on INVITES, returning users on CONTACTS.
    val initialProfileId = remember {
        // Both lookups can be null; the string template then builds the preferences key with the
        // text "null".
        SessionManager.getActiveAccount()?.profileid ?: secureStorage.lastLoggedInProfileId
    }
    val activeTab = remember { mutableStateOf(
        if (secureStorage.isNewUser(initialProfileId)) CalvenixTab.INVITES else CalvenixTab.CONTACTS
    ) }

    // Last known contact count per profile, used until the first load completes.
    val controlSp = remember { secureStorage.getSharedPreferences() }
    val lastContactsCount = remember {
        // Remembered without a key, so this count stays tied to the profile active on first
        // composition even after an account switch.
        mutableIntStateOf(controlSp.getInt("last_contacts_count_$initialProfileId", 0))
    }
    val controlInvitesOpen = remember { mutableStateOf(false) }
    val controlMissedOpen  = remember { mutableStateOf(false) }
    // Use loaded count when available; fall back to cached count before first load.
    val hasContacts = if (contactsLoadAttempted.value) contactsList.value.isNotEmpty() else lastContactsCount.intValue > 0
    // Persist the loaded count whenever it changes
    LaunchedEffect(contactsLoadAttempted.value, contactsList.value.size) {
        // Before the first load the list is still the initial empty one, so writing now would
        // overwrite the cached count with 0.
        if (contactsLoadAttempted.value) {
            lastContactsCount.intValue = contactsList.value.size
            controlSp.edit().putInt("last_contacts_count_$initialProfileId", contactsList.value.size).apply()
        }
    }

    // When a fresh contact list is loaded, seed UnreadTracker with each room's server-reported
    // unreadCount so the badge is correct.
    LaunchedEffect(contactsList.value) {
        // Skips the initial empty list so UnreadTracker is not seeded with an empty map before
        // real data arrives.
        if (contactsLoadAttempted.value) {
            // If two contacts share a room, the later one's unreadCount wins.
            val seedMap = contactsList.value.associate { it.room to it.unreadCount }
            UnreadTracker.seed(seedMap)
        }
    }

    // Deep-link from notification.
    // Contacts may not be loaded yet when the pending room is set. When pendingRoom is set
    // but not found in contactsList, sync once more from the API before giving up.
    val deepLinkOpenRoom = remember { mutableStateOf<String?>(null) }
    // Shown when the deep-link room is not found even after a fresh API sync.
    val showMsgUnavailable = remember { mutableStateOf(false) }
    // Raised only by the deep-link effect when the room is still missing after one sync, or when
    // no token is available.
    if (showMsgUnavailable.value) {
        AlertDialog(
            onDismissRequest = { showMsgUnavailable.value = false },
            confirmButton = { TextButton(onClick = { showMsgUnavailable.value = false }) { Text("OK") } },
            title = { Text("Chat non disponibile", fontSize = 18.sp, fontWeight = FontWeight.SemiBold) },
            text  = { Text(
                "Non siamo riusciti a trovare questa chat. Potrebbe essere stata eliminata o non ancora sincronizzata.",
                color = Color(0xFF9E9E9E),
            )},
            containerColor = Color(0xFF141C2E),
        )
    }
    // Bumping this counter re-runs the deep-link effect below, because changes to contactsList
    // alone do not restart it; it is also passed to the refresh and content functions.
    var contactsVersion = remember { mutableIntStateOf(0) }
    val deepLinkRefreshedFor = remember { mutableStateOf<String?>(null) }
    LaunchedEffect(
        NotificationNavigator.pendingRoom,
        contactsLoadAttempted.value,
        contactsVersion.intValue
    ) {
        val room = NotificationNavigator.pendingRoom ?: return@LaunchedEffect
        activeTab.value = CalvenixTab.CONTACTS
        // The tab is switched before this check so the tab effect starts the contacts load; that
        // load setting contactsLoadAttempted re-runs this effect.
        if (!contactsLoadAttempted.value) return@LaunchedEffect
        if (contactsList.value.any { it.room == room }) {
            deepLinkOpenRoom.value  = room
            // Reset so a later notification for the same room gets its own fresh sync.
            deepLinkRefreshedFor.value = null
            NotificationNavigator.clear()
            return@LaunchedEffect
        } else if (deepLinkRefreshedFor.value != room) {
            // The room is recorded before the request, so the next run for the same room takes the
            // "unavailable" branch instead of syncing again; each pending room gets at most one
            // extra sync.
            deepLinkRefreshedFor.value = room
            val tokenUuid = SessionManager.getActiveAccount()?.tokenuuid
                ?: run { showMsgUnavailable.value = true; NotificationNavigator.clear(); return@LaunchedEffect }
            // Only success updates the list, but the counter is bumped either way, so a failed
            // request still counts as the single retry and leads to the unavailable dialog.
            apiClient.getContacts(tokenUuid, limit = 100, offset = 0).onSuccess { contactList ->
                val resolvedList = contactList?.contacts ?: contactsList.value
                contactsList.value = resolvedList
                ContactNameCache.putAll(contactsList.value)
                // don't clear NotificationNavigator here — the counter change below re-runs this effect
            }
        } else {
            // refreshed once but room still not in contactsList → genuinely unavailable
            showMsgUnavailable.value = true
            // Reset for the same reason: a later notification for this room starts over with one
            // sync.
            deepLinkRefreshedFor.value = null
            NotificationNavigator.clear()
            return@LaunchedEffect
        }
        // Re-trigger so the found-room branch above can fire deepLinkOpenRoom
        // after contactsList is updated (contactsList mutations don't
        // re-trigger this LaunchedEffect, only pendingRoom/contactsLoadAttempted/contactsVersion do)
        contactsVersion.intValue = contactsVersion.intValue + 1
    }

    // Centralized BackHandler: any open sheet is closed first.
    val anySheetOpen = showInviteCreationSheet.value || showHowInvitesWorkSheet.value || showAcceptInviteSheet.value
    // Enabled only while a sheet is open, otherwise back goes to the system; each press closes one
    // sheet, invite creation first.
    BackHandler(enabled = anySheetOpen) {
        when {
            showInviteCreationSheet.value -> showInviteCreationSheet.value = false
            showHowInvitesWorkSheet.value -> showHowInvitesWorkSheet.value = false
            showAcceptInviteSheet.value   -> showAcceptInviteSheet.value = false
        }
    }

    // Invites API
    val invitesList            = remember { mutableStateOf<List<CalvenixInvite>>(emptyList()) }
    // Starts true, unlike contacts, so the invites tab shows loading until the first fetch
    // finishes.
    val isLoadingInvites       = remember { mutableStateOf(true) }
    val invitesError           = remember { mutableStateOf<String?>(null) }

    // ── Incoming call state ───────────────────────────────────────────────────
    val showIncomingCall        = remember { mutableStateOf(false) }
    val incomingCallRoom        = remember { mutableStateOf("") }
    val incomingCallId          = remember { mutableIntStateOf(0) }
    val incomingCallSdpOffer    = remember { mutableStateOf("") }
    val incomingCallCallerName  = remember { mutableStateOf("") }
    val incomingCallIsVideo     = remember { mutableStateOf(false) }
    val incomingCallCallerGradient = remember { mutableStateOf(listOf(Color(0xFF36E6E0), Color(0xFF4D8BFF))) }
    val incomingCallCallerInitial  = remember { mutableStateOf("?") }

    // Whether the user has already accepted the incoming call.
    val incomingCallAccepted   = remember { mutableStateOf(false) }

    // Shared call ViewModel
    val sharedCallViewModel = CallEngineHolder.shared

    // Null while no account is active; the effects keyed on it then return early.
    val activeProfileId = activeAccountState.value?.profileid

    // Process-wide MQTT client and call signaling manager.
    val mqttClient = remember { AndroidMqttClient.shared }
    val signalingManager = remember { AndroidCallSignalingManager.shared }

    // Keyed on profile and tab: switching either one re-fetches the list for the tab now shown.
    LaunchedEffect(activeProfileId, activeTab.value) {
        if (activeTab.value == CalvenixTab.INVITES) {
            controlScreenRefreshInvites(activeProfileId, coroutineScope, isLoadingInvites, invitesError, apiClient, invitesList)
        }
        if (activeTab.value == CalvenixTab.CONTACTS) {
            controlScreenRefreshContacts(
                coroutineScope, isLoadingContacts, contactsError, contactsOffset,
                apiClient, secureStorage, activeProfileId, contactsList,
                contactsHasMore, showContactsList, contactsLoadAttempted, contactsVersion
            )
            // Ask for startup permissions once the user lands on the CONTACTS tab.
            controlScreenMaybeRequestStartupPermissions(context, notifPermLauncher, startupPermsAsked)
        }
    }

    // MQTT lifecycle — keyed on profileId so each account switch restarts the connection.
    LaunchedEffect(activeProfileId) {
        // Without a profile or token nothing is wired; when the profile changes this effect is
        // cancelled and restarted, and so is the message collector launched inside it.
        val profileId   = activeProfileId ?: return@LaunchedEffect
        val tokenUuid   = SessionManager.getActiveAccount()?.tokenuuid  ?: return@LaunchedEffect
        // A missing username is passed on as an empty string.
        val username    = SessionManager.getActiveAccount()?.username   ?: ""
        Log.d("ControlScreen", "MQTT lifecycle started for profileId=$profileId")

        // Wire call signaling for this profile
        signalingManager.initialize(profileId, tokenUuid)

        // Reconnect on network change.
        MqttConnectionManager.registerNetworkCallback(context)

        // Load contacts once for the subscription; a failed request yields an empty list.
        val firstPage   = apiClient.getContacts(tokenUuid, limit = 500, offset = 0).getOrNull()
        val allContacts = firstPage?.contacts ?: emptyList()
        // Contacts with an empty room are left out of the subscription list.
        val allRooms    = allContacts.map { it.room }.filter { it.isNotEmpty() }

        // Clear the newUser flag as soon as the contacts API confirms ≥1 contact.
        if (allContacts.isNotEmpty()) {
            // The flag is only ever cleared here, never set back to true.
            secureStorage.setNewUser(false, profileId)
        }
        ContactNameCache.putAll(allContacts)

        // Connect the persistent MQTT client
        MqttConnectionManager.ensureConnected(
            username = username,
            tokenUuid = tokenUuid,
            myProfileId = profileId,
            rooms = allRooms
        )

        // ── CalvenixConnectionService ────────────────────────────────────────────
        // Start the persistent companion service if it should run for this profile.
        if (CalvenixConnectionService.shouldRunPersistent(context, profileId)) {
            CalvenixConnectionService.startAndConnect(
                context      = context,
                profileId    = profileId,
                tokenUuid    = tokenUuid,
                username     = username,
                contactRooms = ArrayList(allRooms)
            )
        }

        val mc = AndroidMqttClient.shared
        // Listen for chat messages — show system notifications from background
        launch {
            mc.incomingMessages.collect { event ->
                val rawText = event.plaintext ?: ""
                val previewBody = notificationPreviewBody(rawText)
                // Messages whose preview is empty produce no notification.
                if (previewBody.isNotEmpty()) {
                    // A failed name lookup drops the notification silently.
                    ContactNameCache.lookup(event.fromProfileId)
                        .onSuccess { senderName ->
                            showChatMessageNotification(context, event.room, senderName, previewBody)
                        }
                        .onFailure { }
                }
            }
        }
    }

    // Listen for incoming calls. AndroidCallSignalingManager is a process singleton whose
    // SharedFlow survives recomposition, so the collector only needs to start once.
    LaunchedEffect(Unit) {
        // Keyed on Unit, so the collector starts once for as long as this screen stays composed.
        android.util.Log.d("ControlScreen", "Starting incomingCalls collector")
        signalingManager.incomingCalls.collect(
            controlScreenIncomingCallCollector(
                incomingCallRoom, incomingCallId, incomingCallSdpOffer,
                incomingCallCallerName, incomingCallIsVideo, incomingCallCallerInitial,
                incomingCallAccepted, showIncomingCall
            )
        )
    }

    // Global sub-screen flag — hides bottom nav when any navigated sub-screen is open
    val isSubScreenOpen = remember { mutableStateOf(false) }

    // ── Incoming call dialog ──────────────────────────────────────────────────
    if (showIncomingCall.value) {
        // Back press, outside taps and the dismiss callback do nothing; only the dialog content
        // can close it by clearing showIncomingCall.
        Dialog(
            onDismissRequest = {},
            properties = DialogProperties(
                dismissOnBackPress = false,
                dismissOnClickOutside = false,
                usePlatformDefaultWidth = false
            )
        ) {
            IncomingCallDialogContent(
                activeProfileId, signalingManager, sharedCallViewModel,
                incomingCallRoom, incomingCallCallerName, incomingCallCallerInitial,
                incomingCallCallerGradient, incomingCallIsVideo, incomingCallAccepted,
                incomingCallId, incomingCallSdpOffer, showIncomingCall
            )
        }
    }

    Scaffold(
        bottomBar = { ControlBottomBar(hasContacts, isSubScreenOpen, showInviteCreationSheet, showHowInvitesWorkSheet, showAcceptInviteSheet, activeTab, controlInvitesOpen, controlMissedOpen) },
        containerColor = Color.Transparent,
    ) { padding ->
        ControlScaffoldContent(isSubScreenOpen, showInviteCreationSheet, showHowInvitesWorkSheet, showAcceptInviteSheet, activeProfileId, coroutineScope, apiClient, secureStorage, activeTab, hasContacts, contactsList, showContactsList, isLoadingContacts, contactsError, contactsOffset, contactsHasMore, contactsLoadAttempted, contactsVersion, isLoadingMoreContacts, deepLinkOpenRoom, controlMissedOpen, controlInvitesOpen, invitesList, isLoadingInvites, invitesError, editInviteToEdit, padding)
    }

}
