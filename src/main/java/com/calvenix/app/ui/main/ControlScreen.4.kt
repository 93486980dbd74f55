package com.calvenix.app.ui.main

import androidx.compose.animation.Crossfade
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.calvenix.app.ui.components.AuraBackground
import com.calvenix.app.ui.components.CalvenixHeader
import com.calvenix.app.ui.components.CalvenixTab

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
    editInviteToEdit: Invite?,
    showInviteCreationSheetState: MutableState<Boolean>,
    showHowInvitesWorkSheetState: MutableState<Boolean>,
    onInviteCreationDismiss: () -> Unit,
    onAcceptInviteDismiss: () -> Unit,
    onInviteAccepted: () -> Unit,
    tabContent: @Composable (CalvenixTab) -> Unit,
) {
    // Delegating to the caller's MutableState lets the sheet callbacks below write the flags back,
    // so the caller sees each change.
    var showInviteCreationSheet by showInviteCreationSheetState
    var showHowInvitesWorkSheet by showHowInvitesWorkSheetState
    Box(
        modifier = Modifier
            .fillMaxSize()
            .padding(
                if (isSubScreenOpen || showInviteCreationSheet || showHowInvitesWorkSheet || showAcceptInviteSheet) {
                    // Zero padding while a sub-screen or any sheet is open, because reading these
                    // flags here recomposes the padding whenever one toggles.
                    PaddingValues(0.dp)
                } else {
                    paddingValues
                }
            )
    ) {
        AuraBackground()

        Column(modifier = Modifier.fillMaxSize()) {
            // L'en-tête est masqué quand une sous-page occupe l'écran
            if (!isSubScreenOpen) {
                CalvenixHeader(Modifier.padding(start = 24.dp, top = 30.dp, end = 24.dp, bottom = 12.dp))
            }

            // weight(1f) gives the tab area whatever height is left after the header, or all of it
            // when the header is hidden.
            Box(modifier = Modifier.weight(1f)) {
                Crossfade(targetState = activeTab, label = "MainTabTransition") { tab ->
                    tabContent(tab)
                }
            }
        }

        // The sheets come after the Column, so the Box draws them above the header and tabs.
        HowInvitesWorkSheet(
            showHowInvitesWorkSheet,
            { showHowInvitesWorkSheet = false },
            {
                // Closes the explainer and opens the creation sheet in the same callback, so it
                // swaps one sheet for the other.
                showHowInvitesWorkSheet = false
                showInviteCreationSheet = true
            }
        )

        InviteCreationSheet(showInviteCreationSheet, onInviteCreationDismiss, editInviteToEdit)

        AcceptInviteSheet(showAcceptInviteSheet, onAcceptInviteDismiss, onInviteAccepted)
    }
}
