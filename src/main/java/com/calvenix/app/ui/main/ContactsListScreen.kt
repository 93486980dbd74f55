/*
 * Shows the contact list and decides which single screen to render instead: group creation,
 * contact settings, a chat, or the list. The choice comes from three states checked in that order.
 * Because settings is checked before chat, opening settings from a chat covers it, and closing
 * settings reveals the chat again. While a token is known, the contacts' presence is polled into a
 * shared map that the rows read. The user's own presence follows the app's lock state and is
 * cleared through a disposable effect. More contacts are requested whenever the loading row at the
 * end of the list is composed.
 */
package com.calvenix.app.ui.main

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.GroupAdd
import androidx.compose.material.icons.filled.PersonAdd
import androidx.compose.material.icons.filled.QrCodeScanner
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.calvenix.app.ui.locales.CalvenixLocaleManager
import com.calvenix.app.ui.security.InactivityTracker
import com.calvenix.app.ui.theme.DarkBg
import com.calvenix.app.ui.theme.DarkCyan
import com.calvenix.app.ui.theme.DarkInk
import com.calvenix.network.CalvenixApiClient
import com.calvenix.network.CalvenixContact
import com.calvenix.network.PresenceInfo
import com.calvenix.network.getPresence
import kotlinx.coroutines.delay

/**
 * The Contacts tab: one row per contact with its online dot; a tap opens the chat, a long press the
 * contact's settings. A room handed in by a notification ([deepLinkRoomToken]) opens its chat.
 * While the tab is shown the user is reported online, and offline when the app locks or the tab
 * goes.
 */
@Composable
fun ContactsListScreen(
    contacts: List<CalvenixContact>,
    onSubScreenChange: (Boolean) -> Unit,
    myTokenUuid: String?,
    ownerProfileId: Int,
    onLoad: () -> Unit,
    hasMore: Boolean,
    onLoadMore: () -> Unit,
    onAcceptInvite: () -> Unit,
    onCreateInvite: () -> Unit,
    deepLinkRoomToken: String?,
    onDeepLinkConsumed: () -> Unit,
) {
    val context = LocalContext.current
    val apiClient = remember { CalvenixApiClient(context) }
    val chatContact = remember { mutableStateOf<CalvenixContact?>(null) }
    val selectedContact = remember { mutableStateOf<CalvenixContact?>(null) }
    val showCreateGroup = remember { mutableStateOf(false) }
    // Presence by profile id. A state map lets rows recompose when entries change.
    val presenceProfiles = remember { mutableStateMapOf<Int, PresenceInfo>() }
    // The row renderer is rebuilt only when the contacts list changes. It shares the presence map
    // and the two selection states, so a row tap can open a chat or settings.
    val rowContent = remember(contacts) { ContactListItemContent(contacts, presenceProfiles, chatContact, selectedContact) }

    LaunchedEffect(chatContact.value, selectedContact.value, showCreateGroup.value) {
        // Reports upward whether any sub-screen is open, which is recomputed when any of the three
        // states changes.
        onSubScreenChange(chatContact.value != null || selectedContact.value != null || showCreateGroup.value)
    }
    // A notification's room opens its chat once the contact is in the list.
    LaunchedEffect(deepLinkRoomToken, contacts) {
        // Without a pending room nothing happens. If the room is not in the list yet, the effect
        // simply ends and tries again when `contacts` changes. The link is marked consumed only
        // after the chat is opened.
        val room = deepLinkRoomToken ?: return@LaunchedEffect
        contacts.firstOrNull { it.room == room }?.let {
            chatContact.value = it
            onDeepLinkConsumed()
        }
    }
    // Contacts' presence, refreshed every 15 seconds.
    LaunchedEffect(contacts, myTokenUuid) {
        // No polling without a token or with an empty list. A change in contacts or token cancels
        // this loop and starts a new one.
        if (myTokenUuid == null || contacts.isEmpty()) return@LaunchedEffect
        while (true) {
            // Failed calls are ignored and the old values stay. `putAll` only adds or overwrites,
            // so contacts that left the list keep their last entry.
            apiClient.getPresence(contacts.map { it.toProfileId }, myTokenUuid).onSuccess { presenceProfiles.putAll(it) }
            delay(15_000)
        }
    }
    // Own presence: online while unlocked, offline when locked or when the tab leaves.
    if (myTokenUuid != null) {
        // When locked, the top-level `updatePresence` helper is called. When unlocked, the client
        // reports this token as online (`true`).
        LaunchedEffect(myTokenUuid) {
            InactivityTracker.isLocked.collect { locked ->
                if (locked) updatePresence(apiClient, myTokenUuid) else apiClient.updatePresence(myTokenUuid, true)
            }
        }
        // `PresenceDisposable` is tied to the token, so it is disposed when the token changes or
        // this tab leaves composition.
        DisposableEffect(myTokenUuid) { PresenceDisposable(apiClient, myTokenUuid) }
    }

    // Group creation needs a token. Returning early skips everything below, list included. A new
    // group closes this screen and reloads the contacts.
    if (showCreateGroup.value && myTokenUuid != null) {
        CreateGroupScreen(
            contacts = contacts,
            token = myTokenUuid,
            onBack = { showCreateGroup.value = false },
            onGroupCreated = {
                showCreateGroup.value = false
                onLoad()
            },
        )
        return
    }
    val openChat = chatContact.value
    val settingsContact = selectedContact.value
    // Settings is checked before chat. `onOpenContactSettings` sets only `selectedContact`, and
    // settings' `onBack` clears only that, so the chat underneath stays open.
    if (settingsContact != null && myTokenUuid != null) {
        ContactSettingsScreen(
            contact = settingsContact,
            token = myTokenUuid,
            chatContact = chatContact,
            onBack = { selectedContact.value = null },
            onSubScreenOpenChanged = onSubScreenChange,
            onRefreshContacts = onLoad,
        )
        return
    }
    if (openChat != null && myTokenUuid != null) {
        // Closing a chat also reloads the contact list.
        ChatScreen(
            contact = openChat,
            token = myTokenUuid,
            myProfileId = ownerProfileId,
            onBack = {
                chatContact.value = null
                onLoad()
            },
            onOpenContactSettings = { selectedContact.value = openChat },
        )
        return
    }

    Column(modifier = Modifier.fillMaxSize().background(DarkBg)) {
        Row(
            modifier = Modifier.fillMaxWidth().padding(start = 16.dp, end = 4.dp, top = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                CalvenixLocaleManager.zString("CONTACTS_TITLE", "Contacts"),
                color = DarkInk, fontSize = 20.sp, fontWeight = FontWeight.SemiBold, modifier = Modifier.weight(1f),
            )
            IconButton(onClick = onAcceptInvite) {
                Icon(Icons.Default.QrCodeScanner, contentDescription = "Accept invite", tint = DarkCyan)
            }
            IconButton(onClick = { showCreateGroup.value = true }) {
                Icon(Icons.Default.GroupAdd, contentDescription = "New group", tint = DarkCyan)
            }
            IconButton(onClick = onCreateInvite) {
                Icon(Icons.Default.PersonAdd, contentDescription = "Create invite", tint = DarkCyan)
            }
        }
        // Rows are keyed by contact id, so a row keeps its state when contacts are reordered or
        // new pages are added.
        LazyColumn(modifier = Modifier.fillMaxSize()) {
            items(
                count = contacts.size,
                key = ItemKeyAt({ (it as CalvenixContact).id }, contacts),
                contentType = ItemContentTypeAt(NullContentType, contacts),
            ) { index ->
                with(rowContent) { ItemContent(index) }
            }
            if (hasMore) {
                // The loading row asks for more when it is composed, that is, when it scrolls into
                // view. While it stays composed, each change in the list size asks again.
                item {
                    LaunchedEffect(contacts.size) { onLoadMore() }
                    Box(Modifier.fillMaxWidth().padding(16.dp), contentAlignment = Alignment.Center) {
                        CircularProgressIndicator(color = DarkCyan, modifier = Modifier.size(24.dp))
                    }
                }
            }
        }
    }
}
