/*
 * Runs the signed-in main screen. ControlScreen holds all tab, sheet, contact, invite and
 * incoming-call state as remembered Compose state and passes the holders to BottomBar,
 * ControlScreenContent and ControlTabContent, whose lambdas call the top-level handlers below to
 * change them. Contacts come from CalvenixApiClient through refreshContacts and loadMoreContacts,
 * which keep contactsOffset equal to the loaded count and bump contactsVersion after each full
 * refresh so keyed effects re-run. Per-profile effects start call signaling, MQTT and the
 * connection service, and route call events into the state that opens a full-screen CallScreen
 * dialog. A notification deep link switches to Contacts, waits for the first load and allows one
 * extra sync before opening the chat or showing an unavailable dialog.
 */
package com.calvenix.app.ui.main

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.util.Log
import androidx.activity.compose.BackHandler
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.Crossfade
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.core.content.ContextCompat
import com.calvenix.app.SessionManager
import com.calvenix.app.service.CalvenixConnectionService
import com.calvenix.app.service.ContactNameCache
import com.calvenix.app.service.MissedCallStore
import com.calvenix.app.service.MqttConnectionManager
import com.calvenix.app.service.NotificationNavigator
import com.calvenix.app.service.UnreadTracker
import com.calvenix.app.ui.call.CallEngineHolder
import com.calvenix.app.ui.call.CallScreen
import com.calvenix.app.ui.call.CallViewModel
import com.calvenix.app.ui.components.AuraBackground
import com.calvenix.app.ui.components.CalvenixBottomNavigationBar
import com.calvenix.app.ui.components.CalvenixHeader
import com.calvenix.app.ui.components.CalvenixTab
import com.calvenix.app.ui.locales.CalvenixLocaleManager
import com.calvenix.app.ui.main.securebox.SecureBoxScreen
import com.calvenix.app.ui.security.InactivityTracker
import com.calvenix.app.ui.theme.darkCyan
import com.calvenix.app.ui.theme.darkBlue
import com.calvenix.crypto.MessageCrypto
import com.calvenix.crypto.SecureStorageManager
import com.calvenix.network.CalvenixApiClient
import com.calvenix.network.CalvenixContact
import com.calvenix.network.CalvenixInvite
import com.calvenix.shared.call.AndroidCallSignalingManager
import com.calvenix.shared.network.AndroidMqttClient
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Root composable of the main screen. Child composables receive the MutableState holders
 * themselves rather than their values, so their writes land in this function's state and recompose
 * it.
 */
@Composable
fun ControlScreen() {
    val context = LocalContext.current
    // Created once while the screen stays composed, and reused for the new-user flag, the
    // last-logged-in profile and the cached per-profile contact counts.
    val secureStorage = remember { SecureStorageManager(context) }
    // Scope tied to this composable; coroutines started by loadInvites, refreshContacts and
    // loadMoreContacts are cancelled when the screen leaves composition.
    val coroutineScope = rememberCoroutineScope()
    // One API client for the whole screen, handed to every loader and handler below through
    // parameters.
    val apiClient      = remember { CalvenixApiClient() }

    val startupPermsAsked = remember { mutableStateOf(false) }
    // startupPermsAsked limits the request to one per composition; the result is only logged.
    val notifPermLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) { onStartupPermsResult(it) }

    // Sheet visibility flags. BottomBar hides the navigation bar while any sheet flag is true,
    // ControlScreenContent drops the Scaffold padding, and the BackHandler below closes them.
    val showHowInvitesWorkSheet = remember { mutableStateOf(false) }
    val showInviteCreationSheet = remember { mutableStateOf(false) }
    val showAcceptInviteSheet   = remember { mutableStateOf(false) }
    // Only refreshContacts writes this flag, and only the value true, once a non-empty page
    // arrives; ControlTabContent then shows the list screen even if the list later empties.
    val showContactsList        = remember { mutableStateOf(false) }
    // Invite opened for editing, or null for a new one. onEditInvite sets it; onInvitesNewInvite
    // and onInviteCreationDone clear it.
    val editInviteToEdit        = remember { mutableStateOf<CalvenixInvite?>(null) }

    // Derived flow for active account broadcasted elsewhere
    val activeAccountState = SessionManager.activeAccountFlow.collectAsState()

    // Contacts API
    val contactsList           = remember { mutableStateOf<List<CalvenixContact>>(emptyList()) }
    // True while a full refresh is in flight; with an empty list and no shown list the Contacts
    // tab shows a spinner on it.
    val isLoadingContacts      = remember { mutableStateOf(false) }
    // Message of the last failed refresh, or null; refreshContacts clears it at the start of each
    // attempt.
    val contactsError          = remember { mutableStateOf<String?>(null) }

    // Paging state: hasMore comes from the last page response, and contactsOffset is kept equal to
    // the number of loaded contacts so the next page starts where the list ends.
    val contactsHasMore        = remember { mutableStateOf(false) }
    val contactsOffset         = remember { mutableIntStateOf(0) }
    // Guards loadMoreContacts against starting a second page request while one is running.
    val isLoadingMoreContacts  = remember { mutableStateOf(false) }

    // Whether the first contact load attempt has completed, so a confirmed empty list
    // can be told apart from a cached count of 0.
    val contactsLoadAttempted  = remember { mutableStateOf(false) }

    // Seed the initial tab from the last-logged-in profile's newUser flag stored in
    // SecureStorageManager: new users open on INVITES, returning users on CONTACTS.
    val initialProfileId = remember {
        // Read once: the active account if a session exists, otherwise the last profile stored
        // locally. It is not re-keyed, so it stays the fallback key for the cached count after
        // account switches.
        SessionManager.activeAccount?.profileid ?: secureStorage.lastLoggedInProfileId
    }
    // Only the initial tab comes from storage; afterwards the bottom bar, the deep-link effect and
    // the dashboard write activeTab directly.
    val activeTab = remember { mutableStateOf(
        if (secureStorage.isNewUser(initialProfileId)) CalvenixTab.INVITES else CalvenixTab.CONTACTS
    ) }

    // Last known contact count per profile, used until the first load completes.
    val controlSp = remember { secureStorage.getSharedPreferences() }
    // Example: with profile 7 active the key read is last_contacts_count_7, and a profile with
    // nothing stored yet reads 0, so hasContacts starts false.
    val lastContactsCount = remember(activeAccountState.value?.profileid) {
        // Keyed on the active profile, so an account switch reads that profile's cached count.
        mutableIntStateOf(controlSp.getInt("last_contacts_count_${activeAccountState.value?.profileid ?: initialProfileId}", 0))
    }
    // Drill-down flags of the Invites tab: controlInvitesOpen shows the full invites view instead
    // of the dashboard, controlMissedOpen shows MissedCallsScreen. BottomBar clears both when
    // another tab is picked.
    val controlInvitesOpen = remember { mutableStateOf(false) }
    val controlMissedOpen  = remember { mutableStateOf(false) }
    // Use loaded count when available; fall back to cached count before first load.
    val hasContacts = if (contactsLoadAttempted.value) contactsList.value.isNotEmpty() else lastContactsCount.intValue > 0
    // Persist the loaded count whenever it changes
    LaunchedEffect(contactsLoadAttempted.value, contactsList.value.size) {
        // Only counts from a real load are stored; before the first attempt contactsList is the
        // empty default, and saving its 0 would overwrite the cached count.
        if (contactsLoadAttempted.value) {
            lastContactsCount.intValue = contactsList.value.size
            // Saved with apply, so the write is asynchronous; on the next launch lastContactsCount
            // reads it before any request completes.
            controlSp.edit().putInt("last_contacts_count_${activeAccountState.value?.profileid ?: initialProfileId}", contactsList.value.size).apply()
        }
    }

    // When a fresh contact list is loaded, seed UnreadTracker with each room's server-reported
    // unreadCount so the badge is correct.
    LaunchedEffect(contactsList.value) {
        // Gated on contactsLoadAttempted so the initial empty default does not seed anything.
        // Keyed on the list value, so each refresh, deep-link sync or appended page reseeds with
        // the whole current list.
        if (contactsLoadAttempted.value) {
            // associate keeps the last entry for a repeated key, so if two contacts share a room
            // the later one's unreadCount is used.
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
    // Raised by the deep-link effect when the room cannot be resolved or no token exists; both
    // dismiss paths just hide it.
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
    // Used only as an effect key. refreshContacts and the deep-link effect increment it so the
    // deep-link effect re-runs after contactsList changes, since the list itself is not a key.
    var contactsVersion = remember { mutableIntStateOf(0) }
    // Room for which the one extra sync was already made. It stops endless refetching when a room
    // never appears, and is reset to null once the link is resolved either way.
    val deepLinkRefreshedFor = remember { mutableStateOf<String?>(null) }
    // Trace for a pending room R missing from the loaded list: the first run stores R, refetches
    // the first 100 contacts and bumps contactsVersion; the re-run then either finds R and opens
    // it, or sees R already refreshed, shows the dialog and clears the pending room.
    LaunchedEffect(
        NotificationNavigator.pendingRoom,
        contactsLoadAttempted.value,
        contactsVersion.intValue
    ) {
        val room = NotificationNavigator.pendingRoom ?: return@LaunchedEffect
        // The tab switch happens before contacts are loaded, so the tab effect starts the contacts
        // refresh whose completion re-runs this effect.
        activeTab.value = CalvenixTab.CONTACTS
        // Before the first finished load a missing room means nothing yet; the effect waits for
        // contactsLoadAttempted to change.
        if (!contactsLoadAttempted.value) return@LaunchedEffect
        if (contactsList.value.any { it.room == room }) {
            // ContactsListScreen receives the room through deepLinkOpenRoom and calls
            // onDeepLinkConsumed to reset it.
            deepLinkOpenRoom.value  = room
            deepLinkRefreshedFor.value = null
            // Clearing the pending room stops later re-runs from acting on the same link again.
            NotificationNavigator.clear()
            return@LaunchedEffect
        } else if (deepLinkRefreshedFor.value != room) {
            deepLinkRefreshedFor.value = room
            // Without a token no sync is possible, so the link is given up at once and the dialog
            // shown.
            val tokenUuid = SessionManager.activeAccount?.tokenuuid
                ?: run { showMsgUnavailable.value = true; NotificationNavigator.clear(); return@LaunchedEffect }
            // On failure nothing here changes, yet contactsVersion is still bumped below, so the
            // re-run takes the already-refreshed branch and shows the unavailable dialog.
            apiClient.getContacts(tokenUuid, limit = 100, offset = 0).onSuccess { contactList ->
                val resolvedList = contactList?.contacts ?: contactsList.value
                contactsList.value = resolvedList
                contactsHasMore.value = contactList?.hasMore ?: contactsHasMore.value
                // Offset follows the list size so loadMoreContacts continues after this page; 100
                // contacts received gives offset 100.
                contactsOffset.intValue = resolvedList.size
                // Keeps ContactNameCache in step with the refetched list, as the other contact
                // loaders do.
                ContactNameCache.putAll(contactsList.value)
                // don't clear NotificationNavigator here — the counter change below re-runs this effect
            }
        } else {
            // refreshed once but room still not in contactsList → genuinely unavailable
            showMsgUnavailable.value = true
            // Reset so a later link to the same room gets its own extra sync.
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
    // Enabled only while a sheet is open, so otherwise back presses go to other handlers. Each
    // press closes one sheet, in this priority: creation, then how-it-works, then accept.
    BackHandler(enabled = anySheetOpen) {
        when {
            showInviteCreationSheet.value -> showInviteCreationSheet.value = false
            showHowInvitesWorkSheet.value -> showHowInvitesWorkSheet.value = false
            showAcceptInviteSheet.value   -> showAcceptInviteSheet.value = false
        }
    }

    // Invites API
    val invitesList            = remember { mutableStateOf<List<CalvenixInvite>>(emptyList()) }
    // Starts true so the Invites tab shows a spinner, not the empty screen, before its first load;
    // loadInvites sets it false even when no profile is active.
    val isLoadingInvites       = remember { mutableStateOf(true) }
    val invitesError           = remember { mutableStateOf<String?>(null) }

    // ── Incoming call state ───────────────────────────────────────────────────
    val showIncomingCall        = remember { mutableStateOf(false) }
    // Incoming-call fields filled by collectMqttEvents and IncomingCallCollector, which receive
    // these holders, and read by IncomingCallOverlay; setting showIncomingCall opens the call
    // dialog.
    val incomingCallRoom        = remember { mutableStateOf("") }
    val incomingCallId          = remember { mutableIntStateOf(0) }
    val incomingCallSdpOffer    = remember { mutableStateOf("") }
    val incomingCallCallerName  = remember { mutableStateOf("") }
    val incomingCallIsVideo     = remember { mutableStateOf(false) }
    // Passed only to IncomingCallOverlay, so the caller avatar uses this darkCyan-to-darkBlue
    // pair.
    val incomingCallCallerGradient = remember { mutableStateOf(listOf(darkCyan, darkBlue)) }
    // Shows a question mark unless the collectors, which receive this holder, store the caller's
    // initial.
    val incomingCallCallerInitial  = remember { mutableStateOf("?") }

    // Whether the user has already accepted the incoming call.
    val incomingCallAccepted   = remember { mutableStateOf(false) }

    // Shared call ViewModel
    val sharedCallViewModel = CallEngineHolder.shared

    // Null before login; the effects keyed on it restart whenever the active account changes.
    val activeProfileId = activeAccountState.value?.profileid

    // Process-wide MQTT client and call signaling manager.
    val mqttClient = remember { AndroidMqttClient.shared }
    // Both are process singletons; remember only avoids repeating the lookup on each
    // recomposition.
    val signalingManager = remember { AndroidCallSignalingManager.shared }

    // Keyed on profile and tab, so each return to a tab reloads it: INVITES reloads invites,
    // CONTACTS refetches the first contacts page and resets paging, then asks for startup
    // permissions.
    LaunchedEffect(activeProfileId, activeTab.value) {
        if (activeTab.value == CalvenixTab.INVITES) {
            loadInvites(activeProfileId, coroutineScope, isLoadingInvites, invitesError, apiClient, invitesList)
        }
        if (activeTab.value == CalvenixTab.CONTACTS) {
            refreshContacts(
                coroutineScope, isLoadingContacts, contactsError, contactsOffset,
                apiClient, secureStorage, activeProfileId, contactsList,
                contactsHasMore, showContactsList, contactsLoadAttempted, contactsVersion
            )
            // Ask for startup permissions once the user lands on the CONTACTS tab.
            maybeRequestStartupPermissions(context, notifPermLauncher, startupPermsAsked)
        }
    }

    // MQTT lifecycle — keyed on profileId so each account switch restarts the connection.
    LaunchedEffect(activeProfileId) {
        // Does nothing until a profile and a token are both present. A change of activeProfileId
        // cancels the running block, with its child collector, and starts it again for the new
        // profile.
        val profileId   = activeProfileId ?: return@LaunchedEffect
        val tokenUuid   = SessionManager.activeAccount?.tokenuuid  ?: return@LaunchedEffect
        // A missing username becomes an empty string rather than stopping the setup.
        val username    = SessionManager.activeAccount?.username   ?: ""
        Log.d("ControlScreen", "MQTT lifecycle started for profileId=$profileId")

        // Wire call signaling for this profile
        signalingManager.initialize(profileId, tokenUuid)

        // Reconnect on network change.
        MqttConnectionManager.registerNetworkCallback(context)

        // Load contacts once for the subscription; a failed request yields an empty list.
        val firstPage   = apiClient.getContacts(tokenUuid, limit = 500, offset = 0).getOrNull()
        // A failed or empty response leaves allContacts empty, so MQTT still connects with no
        // rooms. Only the first page of up to 500 contacts feeds the room list.
        val allContacts = firstPage?.contacts ?: emptyList()
        // Contacts with an empty room name are dropped before subscribing.
        val allRooms    = allContacts.map { it.room }.filter { it.isNotEmpty() }

        // Clear the newUser flag as soon as the contacts API confirms ≥1 contact.
        if (allContacts.isNotEmpty()) {
            // Only a confirmed non-empty list clears the flag; an empty or failed result leaves it
            // unchanged.
            secureStorage.setNewUser(false, profileId)
        }
        // This cache fill is separate from the tab's own contact load, which also fills the cache.
        ContactNameCache.putAll(allContacts)

        // Connect the persistent MQTT client
        MqttConnectionManager.ensureConnected(
            username = username,
            token = tokenUuid,
            profileId = profileId,
            rooms = allRooms
        )

        // ── CalvenixConnectionService ────────────────────────────────────────────
        // Start the persistent companion service if it should run for this profile.
        if (CalvenixConnectionService.shouldRunPersistent(context, profileId)) {
            // The service receives a copy of the room list as an ArrayList.
            CalvenixConnectionService.startAndConnect(
                context      = context,
                profileId    = profileId,
                token        = tokenUuid,
                username     = username,
                rooms        = ArrayList(allRooms)
            )
        }

        // Chat-message notifications are posted by MqttConnectionManager itself (CalvenixLobby);
        // this screen routes the call events of the bus: ping, invite, cancel and incoming call.
        launch {
            // Started with this effect's scope, so it is cancelled on a profile change and
            // restarted for the new profile.
            collectMqttEvents(
                mqttClient, profileId, context, signalingManager,
                incomingCallRoom, incomingCallId, incomingCallSdpOffer,
                incomingCallCallerName, incomingCallIsVideo, incomingCallCallerInitial,
                incomingCallAccepted, showIncomingCall
            )
        }
    }

    // Listen for incoming calls. AndroidCallSignalingManager is a process singleton whose
    // SharedFlow survives recomposition, so the collector only needs to start once.
    LaunchedEffect(Unit) {
        // Keyed on Unit, so unlike the MQTT effect this collector is not restarted on account
        // switches and runs while the screen stays composed.
        android.util.Log.d("ControlScreen", "Starting incomingCalls collector")
        signalingManager.incomingCalls.collect(
            IncomingCallCollector(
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
        // Back press and outside taps are ignored and onDismissRequest does nothing, so only
        // CallScreen's onNavigateBack closes this dialog.
        Dialog(
            onDismissRequest = {},
            properties = DialogProperties(
                dismissOnBackPress = false,
                dismissOnClickOutside = false,
                usePlatformDefaultWidth = false
            )
        ) {
            IncomingCallOverlay(
                activeProfileId, signalingManager, sharedCallViewModel,
                incomingCallRoom, incomingCallCallerName, incomingCallCallerInitial,
                incomingCallCallerGradient, incomingCallIsVideo, incomingCallAccepted,
                incomingCallId, incomingCallSdpOffer, showIncomingCall
            )
        }
    }

    // Bottom bar and content share the same state holders; BottomBar removes itself while a
    // sub-screen or sheet is open.
    Scaffold(
        bottomBar = { BottomBar(hasContacts, isSubScreenOpen, showInviteCreationSheet, showHowInvitesWorkSheet, showAcceptInviteSheet, activeTab, controlInvitesOpen, controlMissedOpen) },
        containerColor = Color.Transparent,
    ) { padding ->
        ControlScreenContent(
            padding, activeTab.value, isSubScreenOpen.value, showAcceptInviteSheet.value, editInviteToEdit.value,
            showInviteCreationSheet, showHowInvitesWorkSheet,
            onInviteCreationDismiss = { onInviteCreationDone(showInviteCreationSheet, editInviteToEdit, activeProfileId, coroutineScope, isLoadingInvites, invitesError, apiClient, invitesList) },
            onAcceptInviteDismiss = { showAcceptInviteSheet.value = false },
            onInviteAccepted = { onAcceptInviteDone(showAcceptInviteSheet, activeProfileId, coroutineScope, isLoadingInvites, invitesError, apiClient, invitesList, isLoadingContacts, contactsError, contactsOffset, secureStorage, contactsList, contactsHasMore, showContactsList, contactsLoadAttempted, contactsVersion) },
        ) { tab ->
            ControlTabContent(tab, activeProfileId, coroutineScope, apiClient, secureStorage, hasContacts, contactsList, showContactsList, isSubScreenOpen, isLoadingContacts, contactsError, contactsOffset, contactsHasMore, contactsLoadAttempted, contactsVersion, isLoadingMoreContacts, showAcceptInviteSheet, showInviteCreationSheet, deepLinkOpenRoom, showHowInvitesWorkSheet, controlMissedOpen, controlInvitesOpen, invitesList, activeTab, isLoadingInvites, invitesError, editInviteToEdit)
        }
    }

}

// The startup permission request.

internal fun onStartupPermsResult(result: Map<String, Boolean>) {
    // Logs the grant map and does nothing else; maybeRequestStartupPermissions marks the request
    // as made before launching, so a denial is not asked again during this composition.
    Log.d("ControlScreen", "startup perms result=$result")
}

// Asks only once for whichever of microphone and (on Android 13+) notification permission is missing.
private fun maybeRequestStartupPermissions(
    context: Context,
    startupPermLauncher: ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>,
    startupPermsAskedState: MutableState<Boolean>,
) {
    // Delegated property, so the assignment below writes straight into the remembered state.
    var startupPermsAsked by startupPermsAskedState
    if (startupPermsAsked) return
    // Set before any check, so even when nothing is missing later calls return at once.
    startupPermsAsked = true
    val perms = mutableListOf<String>()
    if (ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) !=
        PackageManager.PERMISSION_GRANTED
    ) {
        perms += Manifest.permission.RECORD_AUDIO
    }
    // Notification permission is a runtime permission only from API 33 (TIRAMISU), so older
    // versions ask for the microphone alone.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) !=
            PackageManager.PERMISSION_GRANTED
        ) {
            perms += Manifest.permission.POST_NOTIFICATIONS
        }
    }
    // No dialog when everything is granted. Example: microphone granted and notifications denied
    // on API 34 launches a request for POST_NOTIFICATIONS only.
    if (perms.isNotEmpty()) startupPermLauncher.launch(perms.toTypedArray())
}

/**
 * Shows the navigation bar only when no sub-screen and no sheet is open; hasContacts is passed
 * through to CalvenixBottomNavigationBar.
 */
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
    if (!isSubScreenOpen && !showInviteCreationSheet && !showHowInvitesWorkSheet && !showAcceptInviteSheet) {
        CalvenixBottomNavigationBar(
            currentTab = activeTab,
            onTabSelected = { selectedTab ->
                activeTab = selectedTab
                // Close the invites and missed drill-downs when leaving the Invites tab.
                if (selectedTab != CalvenixTab.INVITES) {
                    // Resetting both means a later return to Invites starts from its top level
                    // rather than a drill-down.
                    controlInvitesOpen = false
                    controlMissedOpen = false
                }
            },
            hasContacts = hasContacts
        )
    }
}

/**
 * Reloads invites into invitesListState. The loading flag and cleared error are set synchronously
 * before the request, so the next recomposition already shows the spinner.
 */
private fun loadInvites(
    activeProfileId: Int?,
    coroutineScope: CoroutineScope,
    isLoadingInvitesState: MutableState<Boolean>,
    invitesErrorState: MutableState<String?>,
    apiClient: CalvenixApiClient,
    invitesListState: MutableState<List<CalvenixInvite>>
) {
    var isLoadingInvites by isLoadingInvitesState
    var invitesError by invitesErrorState
    var invitesList by invitesListState
    // Without a profile it stops here and drops the spinner, leaving the list and error untouched.
    val profileId = activeProfileId ?: run { isLoadingInvites = false; return }
    isLoadingInvites = true; invitesError = null
    // The token may be null here; it is passed to getInvites as it is.
    val tok = SessionManager.activeAccount?.tokenuuid
    coroutineScope.launch {
        // Requests up to 50 invites. On failure the previous list stays and the exception message,
        // or a fixed fallback, becomes the error.
        apiClient.getInvites(tok, profileId, 50)
            .onSuccess { invitesList = it }
            .onFailure { invitesError = it.message ?: "Failed to load invites" }
        // Cleared inside the coroutine after either outcome.
        isLoadingInvites = false
    }
}

/**
 * Wraps CallScreen for the call dialog. Before acceptance it runs as an incoming call; once
 * incomingCallAccepted is true the same screen switches to its outgoing mode.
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
    // An absent token or profile is passed as an empty string or 0, so CallScreen always receives
    // non-null values.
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

/**
 * Contenu du Scaffold de l'écran de contrôle : fond, en-tête, onglets en fondu et
 * feuilles d'invitation. Le padding du Scaffold est ignoré dès qu'une sous-page ou
 * une feuille est ouverte.
 */
@Composable
private fun ControlScreenContent(
    paddingValues: PaddingValues,
    activeTab: CalvenixTab,
    isSubScreenOpen: Boolean,
    showAcceptInviteSheet: Boolean,
    editInviteToEdit: CalvenixInvite?,
    showInviteCreationSheetState: MutableState<Boolean>,
    showHowInvitesWorkSheetState: MutableState<Boolean>,
    onInviteCreationDismiss: () -> Unit,
    onAcceptInviteDismiss: () -> Unit,
    onInviteAccepted: () -> Unit,
    tabContent: @Composable (CalvenixTab) -> Unit,
) {
    // Delegates over the holders so the how-it-works callbacks below can close that sheet and open
    // the creation sheet.
    var showInviteCreationSheet by showInviteCreationSheetState
    var showHowInvitesWorkSheet by showHowInvitesWorkSheetState
    Box(
        modifier = Modifier
            .fillMaxSize()
            .padding(
                if (isSubScreenOpen || showInviteCreationSheet || showHowInvitesWorkSheet || showAcceptInviteSheet) {
                    PaddingValues(0.dp)
                } else {
                    paddingValues
                }
            )
    ) {
        // Drawn first, so the header, tabs and sheets are layered above it in the Box.
        AuraBackground()

        Column(modifier = Modifier.fillMaxSize()) {
            // L'en-tête est masqué quand une sous-page occupe l'écran
            if (!isSubScreenOpen) {
                CalvenixHeader(Modifier.padding(start = 24.dp, top = 30.dp, end = 24.dp, bottom = 12.dp))
            }

            // weight(1f) gives the tab area all the height left under the header.
            Box(modifier = Modifier.weight(1f)) {
                // Crossfade keeps the outgoing tab composed during the fade, so two tabContent
                // calls can be alive for a moment.
                Crossfade(targetState = activeTab, label = "MainTabTransition") { tab ->
                    tabContent(tab)
                }
            }
        }

        // The second callback closes this sheet before opening the creation sheet, so the two are
        // not shown together.
        HowInvitesWorkSheet(
            showHowInvitesWorkSheet,
            { showHowInvitesWorkSheet = false },
            {
                showHowInvitesWorkSheet = false
                showInviteCreationSheet = true
            }
        )

        // Its dismiss callback is onInviteCreationDone, which closes the sheet, clears the edited
        // invite and reloads invites.
        InviteCreationSheet(showInviteCreationSheet, onInviteCreationDismiss, editInviteToEdit)

        // Accepting runs onAcceptInviteDone, which closes the sheet and reloads both invites and
        // contacts.
        AcceptInviteSheet(showAcceptInviteSheet, onAcceptInviteDismiss, onInviteAccepted)
    }
}

/*
 * Tab content of the control screen: the contacts, invites,
 * secure box and settings tabs, with their loading and empty states.
 */
@Composable
fun ControlTabContent(
    tab: CalvenixTab,
    activeProfileId: Int?,
    coroutineScope: CoroutineScope,
    apiClient: CalvenixApiClient,
    secureStorage: SecureStorageManager,
    hasContacts: Boolean,
    contactsList: MutableState<List<CalvenixContact>>,
    showContactsList: MutableState<Boolean>,
    isSubScreenOpen: MutableState<Boolean>,
    isLoadingContacts: MutableState<Boolean>,
    contactsError: MutableState<String?>,
    contactsOffset: MutableIntState,
    contactsHasMore: MutableState<Boolean>,
    contactsLoadAttempted: MutableState<Boolean>,
    contactsVersion: MutableIntState,
    isLoadingMoreContacts: MutableState<Boolean>,
    showAcceptInviteSheet: MutableState<Boolean>,
    showInviteCreationSheet: MutableState<Boolean>,
    deepLinkOpenRoom: MutableState<String?>,
    showHowInvitesWorkSheet: MutableState<Boolean>,
    controlMissedOpen: MutableState<Boolean>,
    controlInvitesOpen: MutableState<Boolean>,
    invitesList: MutableState<List<CalvenixInvite>>,
    activeTab: MutableState<CalvenixTab>,
    isLoadingInvites: MutableState<Boolean>,
    invitesError: MutableState<String?>,
    editInviteToEdit: MutableState<CalvenixInvite?>
) {
    // Missed calls of the active profile, re-read whenever the store records or deletes one.
    val context = LocalContext.current
    // The emitted value serves only as a remember key for the count below.
    val missedCallsVersion by MissedCallStore.changes.collectAsState()
    // Recomputed on a profile switch or a store change; 0 when no profile is active.
    val missedCallCount = remember(activeProfileId, missedCallsVersion) {
        activeProfileId?.let { MissedCallStore.count(context, it) } ?: 0
    }
    when (tab) {
                CalvenixTab.CONTACTS -> {
                    // Proper loading/empty/error handling
                    val contacts by contactsList
                    // Once showContacts is true, the else branch below shows the list screen even
                    // when contacts is empty.
                    val showContacts by showContactsList
                    val isLoading by isLoadingContacts
                    val loadAttempted by contactsLoadAttempted
                    val error by contactsError
                    val hasMore by contactsHasMore

                    when {
                        // Branch order matters, as each check assumes the ones above failed.
                        // Example: empty list, no load attempted yet and not loading still gives
                        // the spinner, not the empty screen.
                        contacts.isEmpty() && !showContacts && (isLoading || !loadAttempted) -> {
                            // Still loading initial data — show spinner
                            Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                                CircularProgressIndicator(color = darkCyan)
                            }
                        }
                        // Reached only after a finished attempt that failed; pressing retry sets
                        // isLoading, so the first branch replaces this screen with the spinner.
                        contacts.isEmpty() && !showContacts && loadAttempted && error != null -> {
                            // Load failed — offer a retry
                            ContactsConnectionErrorScreen(
                                isRetrying = isLoading,
                                onRetry = { onContactsRetry(coroutineScope, isLoadingContacts, contactsError, contactsOffset, apiClient, secureStorage, activeProfileId, contactsList, contactsHasMore, showContactsList, contactsLoadAttempted, contactsVersion) }
                            )
                        }
                        // Loaded without error and without contacts.
                        contacts.isEmpty() && !showContacts -> {
                            // Loaded successfully but no contacts
                            ContactsEmptyScreen(
                                onActivateInviteClick = { onEmptyContactsAcceptInviteClick(showAcceptInviteSheet) },
                                onLearnMoreClick = { onHowInvitesWorkClick(showHowInvitesWorkSheet) }
                            )
                        }
                        else -> {
                            // Shown whenever the list is non-empty or showContacts is set, so a
                            // failed later refresh keeps the loaded contacts on screen.
                            ContactsListScreen(
                                contacts = contacts,
                                onSubScreenChange = { onSubScreenOpenChanged(isSubScreenOpen, it) },
                                myTokenUuid = SessionManager.activeAccount?.tokenuuid,
                                ownerProfileId = activeProfileId ?: 0,
                                onLoad = { onContactsRefresh(coroutineScope, isLoadingContacts, contactsError, contactsOffset, apiClient, secureStorage, activeProfileId, contactsList, contactsHasMore, showContactsList, contactsLoadAttempted, contactsVersion) },
                                hasMore = hasMore,
                                onLoadMore = { onLoadMoreContacts(coroutineScope, isLoadingMoreContacts, contactsHasMore, apiClient, contactsOffset, contactsList) },
                                onAcceptInvite = { onAcceptInviteClick(showAcceptInviteSheet) },
                                onCreateInvite = { onCreateInviteClick(showInviteCreationSheet) },
                                deepLinkRoomToken = deepLinkOpenRoom.value,
                                onDeepLinkConsumed = { onDeepLinkRoomConsumed(deepLinkOpenRoom) }
                            )
                        }
                    }
                }
                CalvenixTab.INVITES -> {
                    // The missed-calls drill-down takes priority over the dashboard and the
                    // invites view.
                    if (controlMissedOpen.value) {
                        MissedCallsScreen(onBack = { onCloseMissed(controlMissedOpen) })
                    } else if (hasContacts && !controlInvitesOpen.value) {
                        // User has contacts — show merged Invites+Missed Calls dashboard
                        ControlDashboard(
                            invitesCount = invitesList.value.size,
                            callCount = missedCallCount,
                            onInvitesClick = { onOpenInvites(controlInvitesOpen) },
                            onCallsClick = { onOpenMissed(controlMissedOpen) },
                            onDismissHint = { },
                            onGoToContacts = { onShowContactsTab(activeTab) }
                        )
                    } else {
                        // Full invites view: reached when the user has no contacts, or when the
                        // dashboard's invites entry was opened.
                        Column(modifier = Modifier.fillMaxSize(), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                            if (controlInvitesOpen.value) {
                                // The back row appears only in the drill-down; indication is null,
                                // so a tap shows no ripple.
                                Row(modifier = Modifier.clickable(remember { MutableInteractionSource() }, null) { onCloseInvites(controlInvitesOpen) }.padding(start = 24.dp, top = 10.dp, bottom = 2.dp), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
                                    Icon(imageVector = Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back", modifier = Modifier.size(18.dp), tint = Color.White); Spacer(Modifier.width(6.dp))
                                    // Localized title with Control as the fallback text.
                                    Text(CalvenixLocaleManager.zString("ctrl_title", "Control"), color = Color.White, fontSize = 14.sp, fontWeight = FontWeight.Bold)
                                }
                            }
                            Box(modifier = Modifier.weight(1f), contentAlignment = Alignment.TopStart) {
                                // The spinner comes before the error and empty checks, so a reload
                                // hides already loaded invites until it finishes.
                                if (isLoadingInvites.value) {
                                    Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { CircularProgressIndicator(color = darkCyan) }
                                } else if (invitesList.value.isEmpty() && invitesError.value != null) {
                                    // The error screen appears only with no invites loaded; a
                                    // failed reload that keeps an older list shows the list
                                    // instead.
                                    ContactsConnectionErrorScreen(isRetrying = isLoadingInvites.value, onRetry = { onInvitesRetry(activeProfileId, coroutineScope, isLoadingInvites, invitesError, apiClient, invitesList) })
                                } else if (invitesList.value.isEmpty()) {
                                    InvitesEmptyScreen(onCreateInviteClick = { onInvitesCreateClick(showInviteCreationSheet) }, onAcceptInviteClick = { onInvitesAcceptClick(showAcceptInviteSheet) }, onLearnMoreClick = { onInvitesHowItWorksClick(showHowInvitesWorkSheet) })
                                } else {
                                    // onInviteChange reloads through onInvitesRetry, and tapping
                                    // an invite opens the creation sheet in edit mode through
                                    // onEditInvite.
                                    InvitesListScreen(invites = invitesList.value, onReload = { onInvitesRefresh(activeProfileId, coroutineScope, isLoadingInvites, invitesError, apiClient, invitesList) }, onCreateInvite = { onInvitesNewInvite(editInviteToEdit, showInviteCreationSheet) }, onAcceptInvite = { onInvitesAcceptInviteClick(showAcceptInviteSheet) }, onInviteChange = { onInvitesRetry(activeProfileId, coroutineScope, isLoadingInvites, invitesError, apiClient, invitesList) }, onInviteClick = { inv -> onEditInvite(editInviteToEdit, showInviteCreationSheet, inv) })
                                }
                            }
                        }
                    }
                }
                CalvenixTab.SECUREBOX -> {
                    // SecureBox and Settings report their sub-screens into the shared
                    // isSubScreenOpen flag, which hides the header and bottom bar.
                    SecureBoxScreen(
                        onSubScreenChange = { onInvitesSubScreenOpenChanged(isSubScreenOpen, it) },
                        accessToken = SessionManager.activeAccount?.tokenuuid,
                        ownerProfileId = activeProfileId ?: 0
                    )
                }
                CalvenixTab.SETTINGS -> {
                    SettingsScreen(
                        onSubScreenChange = { onSecondarySubScreenOpenChanged(isSubScreenOpen, it) }
                    )
                }
    }
}

/**
 * Full reload of the first contacts page of up to 100. On success the list is replaced, not
 * merged, and paging restarts from its size; on either outcome the attempt is marked done and
 * contactsVersion bumped.
 */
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

    // Without a token it returns before touching any state, contactsLoadAttempted included.
    val tokenuuid = SessionManager.activeAccount?.tokenuuid ?: return
    isLoadingContacts = true
    contactsError = null
    contactsOffset = 0
    coroutineScope.launch {
        // Paged at 100 contacts; loadMoreContacts fetches the following pages.
        val result = apiClient.getContacts(tokenuuid, limit = 100, offset = 0)
        if (result.isSuccess) {
            val data = result.getOrNull()
            contactsList = data?.contacts ?: emptyList()
            // A missing hasMore counts as no further pages.
            contactsHasMore = data?.hasMore ?: false
            contactsOffset = contactsList.size
            // An empty result neither hides the list nor changes the new-user flag.
            if (contactsList.isNotEmpty()) {
                showContactsList = true
                // activeProfileId is passed as received and may be null.
                secureStorage.setNewUser(false, activeProfileId)
            }

            ContactNameCache.putAll(contactsList)

            // Re-encrypt contact data that is not yet in the zkcd1 format and upload it
            val phrase = SessionManager.activeAccount?.cryptoPhrase
            // Re-encryption runs only with a non-empty crypto phrase; empty entries and those
            // already starting with zkcd1: are skipped.
            if (!phrase.isNullOrEmpty()) {
                for (contact in contactsList) {
                    val enc = contact.encryptedContactData
                    if (!enc.isNullOrEmpty() && !enc.startsWith("zkcd1:")) {
                        // Decrypts the older format into a field map; without an mk value nothing
                        // is re-encrypted and the contact is left alone.
                        val fields = MessageCrypto.decryptContactData(enc, phrase)
                        val mk = fields["mk"] ?: ""
                        if (mk.isNotEmpty()) {
                            // Each decrypted field wins when non-empty; otherwise the contact
                            // record fills in: dn from displayName, ph from contactPhotoUrl, un
                            // from toUsername.
                            val dn = fields["dn"]?.takeIf { it.isNotEmpty() } ?: contact.displayName
                            val ph = fields["ph"]?.takeIf { it.isNotEmpty() } ?: contact.contactPhotoUrl
                            val un = fields["un"]?.takeIf { it.isNotEmpty() } ?: contact.toUsername
                            val blob = MessageCrypto.encryptContactData(mk, dn, ph, un, phrase)
                            // An empty blob from encryptContactData means no upload for that
                            // contact.
                            if (blob.isNotEmpty()) {
                                // Each upload runs as its own child coroutine, so uploads run
                                // alongside the state updates below rather than delaying them.
                                launch {
                                    updateContactBlob(apiClient, tokenuuid, contact, blob)
                                }
                            }
                        }
                    }
                }
            }
        } else {
            // On failure the previous list and paging stay; only the error is set, with a fixed
            // fallback when the exception has no message.
            contactsError = result.exceptionOrNull()?.message ?: "connection_error"
        }
        // These run after success and failure alike; the version bump re-keys the deep-link effect
        // in ControlScreen.
        isLoadingContacts = false
        contactsLoadAttempted = true
        contactsVersion++
    }
}

/**
 * Appends the next page. Example: 100 loaded with hasMore true requests offset 100; 40 returned
 * makes the list 140 long and the next offset 140.
 */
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

    // Ignores calls while a page is loading or after the last page, which prevents duplicate
    // appends from repeated calls.
    if (isLoadingMoreContacts || !contactsHasMore) return
    val tokenuuid = SessionManager.activeAccount?.tokenuuid ?: return
    isLoadingMoreContacts = true
    coroutineScope.launch {
        val result = apiClient.getContacts(tokenuuid, limit = 100, offset = contactsOffset)
        if (result.isSuccess) {
            val data = result.getOrNull()
            val newContacts = data?.contacts ?: emptyList()
            // A new list instance, so Compose sees the change and the unread-seeding effect in
            // ControlScreen re-runs.
            contactsList = contactsList + newContacts
            contactsHasMore = data?.hasMore ?: false
            contactsOffset = contactsList.size
        }
        // Cleared whether the page succeeded or not; a failure changes nothing else, so the next
        // call retries the same offset.
        isLoadingMoreContacts = false
    }
}

// Event handlers used by the ControlScreen lambdas to open, close and refresh its sheets, tabs and lists.

internal fun onSubScreenOpenChanged(isSubScreenOpen: MutableState<Boolean>, it: Boolean) {
    // Called by ContactsListScreen with its open state; the flag hides the header and the bottom
    // bar.
    isSubScreenOpen.value = it
}

internal fun onContactsRefresh(
    coroutineScope: CoroutineScope,
    isLoadingContacts: MutableState<Boolean>,
    contactsError: MutableState<String?>,
    contactsOffset: MutableIntState,
    apiClient: CalvenixApiClient,
    secureStorage: SecureStorageManager,
    activeProfileId: Int?,
    contactsList: MutableState<List<CalvenixContact>>,
    contactsHasMore: MutableState<Boolean>,
    showContactsList: MutableState<Boolean>,
    contactsLoadAttempted: MutableState<Boolean>,
    contactsVersion: MutableIntState
) {
    // Same call as onContactsRetry; both restart paging from the first page.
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
    contactsList: MutableState<List<CalvenixContact>>
) {
    // Thin wrapper; loadMoreContacts itself drops calls while a page loads or when no pages
    // remain.
    loadMoreContacts(coroutineScope, isLoadingMoreContacts, contactsHasMore, apiClient, contactsOffset, contactsList)
}

internal fun onAcceptInviteClick(showAcceptInviteSheet: MutableState<Boolean>) {
    // While this flag is true BottomBar hides and the BackHandler in ControlScreen is enabled.
    showAcceptInviteSheet.value = true
}

internal fun onCreateInviteClick(showInviteCreationSheet: MutableState<Boolean>) {
    // Opens the creation sheet from the contacts list.
    showInviteCreationSheet.value = true
}

internal fun onDeepLinkRoomConsumed(deepLinkOpenRoom: MutableState<String?>) {
    // Resets the room after ContactsListScreen has opened it, so a later recomposition receives
    // null.
    deepLinkOpenRoom.value = null
}

internal fun onContactsRetry(
    coroutineScope: CoroutineScope,
    isLoadingContacts: MutableState<Boolean>,
    contactsError: MutableState<String?>,
    contactsOffset: MutableIntState,
    apiClient: CalvenixApiClient,
    secureStorage: SecureStorageManager,
    activeProfileId: Int?,
    contactsList: MutableState<List<CalvenixContact>>,
    contactsHasMore: MutableState<Boolean>,
    showContactsList: MutableState<Boolean>,
    contactsLoadAttempted: MutableState<Boolean>,
    contactsVersion: MutableIntState
) {
    refreshContacts(
        coroutineScope, isLoadingContacts, contactsError, contactsOffset, apiClient, secureStorage,
        activeProfileId, contactsList, contactsHasMore, showContactsList, contactsLoadAttempted, contactsVersion
    )
}

internal fun onEmptyContactsAcceptInviteClick(showAcceptInviteSheet: MutableState<Boolean>) {
    // Entry point from the empty-contacts screen to the accept sheet.
    showAcceptInviteSheet.value = true
}

internal fun onHowInvitesWorkClick(showHowInvitesWorkSheet: MutableState<Boolean>) {
    // Opens the explanation sheet; its create action hands over to the creation sheet.
    showHowInvitesWorkSheet.value = true
}

internal fun onCloseMissed(controlMissedOpen: MutableState<Boolean>) {
    // Returns from MissedCallsScreen to the dashboard or the invites view.
    controlMissedOpen.value = false
}

internal fun onOpenInvites(controlInvitesOpen: MutableState<Boolean>) {
    // Switches the Invites tab from the dashboard to the full invites view.
    controlInvitesOpen.value = true
}

internal fun onOpenMissed(controlMissedOpen: MutableState<Boolean>) {
    controlMissedOpen.value = true
}

internal fun onLockClick() {
    // Delegates straight to InactivityTracker.lock.
    InactivityTracker.lock()
}

internal fun onShowContactsTab(activeTab: MutableState<CalvenixTab>) {
    // Used by the dashboard; changing the tab re-keys ControlScreen's tab effect, which reloads
    // contacts.
    activeTab.value = CalvenixTab.CONTACTS
}

internal fun onCloseInvites(controlInvitesOpen: MutableState<Boolean>) {
    // Back from the invites drill-down to the dashboard.
    controlInvitesOpen.value = false
}

internal fun onInvitesCreateClick(showInviteCreationSheet: MutableState<Boolean>) {
    showInviteCreationSheet.value = true
}

internal fun onInvitesAcceptClick(showAcceptInviteSheet: MutableState<Boolean>) {
    showAcceptInviteSheet.value = true
}

internal fun onInvitesHowItWorksClick(showHowInvitesWorkSheet: MutableState<Boolean>) {
    showHowInvitesWorkSheet.value = true
}

internal fun onInvitesRefresh(
    activeProfileId: Int?,
    coroutineScope: CoroutineScope,
    isLoadingInvites: MutableState<Boolean>,
    invitesError: MutableState<String?>,
    apiClient: CalvenixApiClient,
    invitesList: MutableState<List<CalvenixInvite>>
) {
    // Unlike refreshContacts, loadInvites takes activeProfileId first. Mixing up the two orders
    // would pass the wrong values.
    loadInvites(activeProfileId, coroutineScope, isLoadingInvites, invitesError, apiClient, invitesList)
}

// Opens the creation sheet for a new invite rather than an edit.
internal fun onInvitesNewInvite(
    editInviteToEdit: MutableState<CalvenixInvite?>,
    showInviteCreationSheet: MutableState<Boolean>
) {
    // Cleared first so the sheet opens for a new invite, not one edited earlier.
    editInviteToEdit.value = null
    showInviteCreationSheet.value = true
}

internal fun onInvitesAcceptInviteClick(showAcceptInviteSheet: MutableState<Boolean>) {
    showAcceptInviteSheet.value = true
}

internal fun onInvitesRetry(
    activeProfileId: Int?,
    coroutineScope: CoroutineScope,
    isLoadingInvites: MutableState<Boolean>,
    invitesError: MutableState<String?>,
    apiClient: CalvenixApiClient,
    invitesList: MutableState<List<CalvenixInvite>>
) {
    // Same reload as onInvitesRefresh.
    loadInvites(activeProfileId, coroutineScope, isLoadingInvites, invitesError, apiClient, invitesList)
}

internal fun onEditInvite(
    editInviteToEdit: MutableState<CalvenixInvite?>,
    showInviteCreationSheet: MutableState<Boolean>,
    invite: CalvenixInvite
) {
    // Both writes happen before the next recomposition, so the sheet opens with the invite already
    // set.
    editInviteToEdit.value = invite
    showInviteCreationSheet.value = true
}

internal fun onInvitesSubScreenOpenChanged(isSubScreenOpen: MutableState<Boolean>, it: Boolean) {
    // Writes the same shared flag as onSubScreenOpenChanged, for SecureBoxScreen.
    isSubScreenOpen.value = it
}

internal fun onSecondarySubScreenOpenChanged(isSubScreenOpen: MutableState<Boolean>, it: Boolean) {
    // Writes the same shared flag, for SettingsScreen.
    isSubScreenOpen.value = it
}

internal fun onHowInvitesWorkDismiss(showHowInvitesWorkSheet: MutableState<Boolean>) {
    // Same effect as the dismiss lambda given to HowInvitesWorkSheet in ControlScreenContent.
    showHowInvitesWorkSheet.value = false
}

internal fun onHowInvitesWorkCreateInvite(
    showHowInvitesWorkSheet: MutableState<Boolean>,
    showInviteCreationSheet: MutableState<Boolean>
) {
    // Same order as the lambda in ControlScreenContent: close the explanation sheet, then open the
    // creation sheet.
    showHowInvitesWorkSheet.value = false
    showInviteCreationSheet.value = true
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
    // Closes the sheet, drops the edited invite, then reloads invites so a new or changed one
    // shows up.
    showInviteCreationSheet.value = false
    editInviteToEdit.value = null
    loadInvites(activeProfileId, coroutineScope, isLoadingInvites, invitesError, apiClient, invitesList)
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
    contactsList: MutableState<List<CalvenixContact>>,
    contactsHasMore: MutableState<Boolean>,
    showContactsList: MutableState<Boolean>,
    contactsLoadAttempted: MutableState<Boolean>,
    contactsVersion: MutableIntState
) {
    // The sheet closes first; the two reloads then launch independently and may finish in either
    // order.
    showAcceptInviteSheet.value = false
    loadInvites(activeProfileId, coroutineScope, isLoadingInvites, invitesError, apiClient, invitesList)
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
    contactsList: MutableState<List<CalvenixContact>>,
    contactsHasMore: MutableState<Boolean>,
    showContactsList: MutableState<Boolean>,
    contactsLoadAttempted: MutableState<Boolean>,
    contactsVersion: MutableIntState
) {
    // The tab is set before the refresh; refreshContacts does not read the tab.
    activeTab.value = CalvenixTab.CONTACTS
    refreshContacts(
        coroutineScope, isLoadingContacts, contactsError, contactsOffset, apiClient, secureStorage,
        activeProfileId, contactsList, contactsHasMore, showContactsList, contactsLoadAttempted, contactsVersion
    )
}
