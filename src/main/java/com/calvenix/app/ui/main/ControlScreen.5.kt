package com.calvenix.app.ui.main

import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.calvenix.app.SessionManager
import com.calvenix.app.ui.components.CalvenixTab
import com.calvenix.app.ui.locales.CalvenixLocaleManager
import com.calvenix.app.ui.main.securebox.SecureBoxScreen
import com.calvenix.app.ui.theme.darkCyan
import com.calvenix.crypto.SecureStorageManager
import com.calvenix.network.CalvenixApiClient
import com.calvenix.network.CalvenixContact
import com.calvenix.network.CalvenixInvite
import kotlinx.coroutines.CoroutineScope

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
    when (tab) {
                CalvenixTab.CONTACTS -> {
                    // Proper loading/empty/error handling
                    val contacts by contactsList
                    // Reading through property delegates makes each branch check recompose when
                    // any of these states change.
                    val showContacts by showContactsList
                    val isLoading by isLoadingContacts
                    val loadAttempted by contactsLoadAttempted
                    val error by contactsError
                    val hasMore by contactsHasMore

                    // Branch order matters. Each branch assumes the ones above it did not match.
                    // When showContacts is set, the list screen is shown even if the list is
                    // empty.
                    when {
                        // This spinner also shows before the first load has been attempted, even
                        // if nothing is loading yet, so the empty screen does not flash before the
                        // first fetch starts.
                        contacts.isEmpty() && !showContacts && (isLoading || !loadAttempted) -> {
                            // Still loading initial data — show spinner
                            Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                                CircularProgressIndicator(color = darkCyan)
                            }
                        }
                        // This is reached only when the first branch did not match, so no load is
                        // in progress and an attempt has finished.
                        contacts.isEmpty() && !showContacts && loadAttempted && error != null -> {
                            // Load failed — offer a retry
                            ContactsConnectionErrorScreen(
                                isRetrying = isLoading,
                                onRetry = { retryContactsLoad(coroutineScope, isLoadingContacts, contactsError, contactsOffset, apiClient, secureStorage, activeProfileId, contactsList, contactsHasMore, showContactsList, contactsLoadAttempted, contactsVersion) }
                            )
                        }
                        // This is reached when a load was attempted, nothing is loading, no error
                        // is set and the list is still empty.
                        contacts.isEmpty() && !showContacts -> {
                            // Loaded successfully but no contacts
                            ContactsEmptyScreen(
                                onAcceptInvite = { showAcceptInvite(showAcceptInviteSheet) },
                                onHowInvitesWork = { howInvitesWork(showHowInvitesWorkSheet) }
                            )
                        }
                        else -> {
                            // This covers a non-empty list, and an empty list once showContacts is
                            // set. With no active profile the owner id falls back to 0, and the
                            // token is null when there is no active account.
                            ContactsListScreen(
                                contacts = contacts,
                                onSubScreenChange = { setSubScreenOpen(isSubScreenOpen, it) },
                                myTokenUuid = SessionManager.getActiveAccount()?.tokenuuid,
                                ownerProfileId = activeProfileId ?: 0,
                                onLoad = { loadContactsWithStorage(coroutineScope, isLoadingContacts, contactsError, contactsOffset, apiClient, secureStorage, activeProfileId, contactsList, contactsHasMore, showContactsList, contactsLoadAttempted, contactsVersion) },
                                hasMore = hasMore,
                                onLoadMore = { loadMoreContacts(coroutineScope, isLoadingMoreContacts, contactsHasMore, apiClient, contactsOffset, contactsList) },
                                onAcceptInvite = { showAcceptInvite(showAcceptInviteSheet) },
                                onCreateInvite = { showInviteCreation(showInviteCreationSheet) },
                                deepLinkRoomToken = deepLinkOpenRoom.value,
                                onDeepLinkConsumed = { clearDeepLinkRoom(deepLinkOpenRoom) }
                            )
                        }
                    }
                }
                CalvenixTab.INVITES -> {
                    // The missed-calls screen takes priority over the dashboard and the invites
                    // list whenever controlMissedOpen is set.
                    if (controlMissedOpen.value) {
                        MissedCallsScreen(onBack = { closeMissedCalls(controlMissedOpen) })
                    } else if (hasContacts && !controlInvitesOpen.value) {
                        // User has contacts — show merged Invites+Missed Calls dashboard
                        ControlDashboard(
                            invitesCount = invitesList.value.size,
                            callCount = 0,
                            onInvitesClick = { closeInvitesOpen(controlInvitesOpen) },
                            onCallsClick = { openMissedCalls(controlMissedOpen) },
                            onDismissHint = { dismissInvites() },
                            onGoToContacts = { selectActiveTab(activeTab) }
                        )
                    } else {
                        Column(modifier = Modifier.fillMaxSize(), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                            // The back row is shown only while controlInvitesOpen is set. It uses
                            // a null indication, so tapping it draws no ripple.
                            if (controlInvitesOpen.value) {
                                Row(modifier = Modifier.clickable(remember { MutableInteractionSource() }, null) { openInvites(controlInvitesOpen) }.padding(start = 24.dp, top = 10.dp, bottom = 2.dp), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
                                    Icon(imageVector = Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back", modifier = Modifier.size(18.dp), tint = Color.White); Spacer(Modifier.width(6.dp))
                                    Text(CalvenixLocaleManager.zString("ctrl_title", "Control"), color = Color.White, fontSize = 14.sp, fontWeight = FontWeight.Bold)
                                }
                            }
                            // weight(1f) makes this box fill the height left below the optional
                            // back row, so the centered spinner and the empty screen are placed in
                            // that space.
                            Box(modifier = Modifier.weight(1f), contentAlignment = Alignment.TopStart) {
                                // The loading check comes before the empty check, so the empty
                                // screen is not shown while invites are still being fetched.
                                if (isLoadingInvites.value) {
                                    Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { CircularProgressIndicator(color = darkCyan) }
                                } else if (invitesList.value.isEmpty()) {
                                    InvitesEmptyScreen(onCreateInvite = { createInvite(showInviteCreationSheet) }, onAcceptInvite = { acceptInvite(showAcceptInviteSheet) }, onHowInvitesWork = { howInvitesWork(showHowInvitesWorkSheet) })
                                } else {
                                    InvitesListScreen(invites = invitesList.value, onReload = { reloadInvites(activeProfileId, coroutineScope, isLoadingInvites, invitesError, apiClient, invitesList) }, onCreateInvite = { editInvite(editInviteToEdit, showInviteCreationSheet) }, onAcceptInvite = { acceptInviteSheet(showAcceptInviteSheet) }, onInviteChange = { reloadInvitesOnChange(activeProfileId, coroutineScope, isLoadingInvites, invitesError, apiClient, invitesList) }, onInviteClick = { inv -> onInviteClicked(editInviteToEdit, showInviteCreationSheet, inv) })
                                }
                            }
                        }
                    }
                }
                CalvenixTab.SECUREBOX -> {
                    // As with contacts, the token is null without an active account, and the owner
                    // id falls back to 0 without an active profile.
                    SecureBoxScreen(
                        onSubScreenChange = { setSecureBoxOpen(isSubScreenOpen, it) },
                        accessToken = SessionManager.getActiveAccount()?.tokenuuid,
                        ownerProfileId = activeProfileId ?: 0
                    )
                }
                CalvenixTab.SETTINGS -> {
                    SettingsScreen(
                        onSubScreenChange = { setSettingsOpen(isSubScreenOpen, it) }
                    )
                }
    }
}
