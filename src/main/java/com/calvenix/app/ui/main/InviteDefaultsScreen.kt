/*
 * Lets the user choose how they appear on new invites: their nickname or a custom name, plus a
 * photo mode and an avatar index. Five remembered state holders are filled once by
 * loadInviteDefaults, edited by the choice rows, the text field and PhotoModeSection, and read
 * again when Save is tapped. Saving runs saveInviteDefaults in a coroutine. Only when that call
 * returns without throwing, and the account has a profile id, are the same four values written to
 * shared preferences under keys ending in that id. A toast then reports the outcome.
 */
package com.calvenix.app.ui.main

import android.widget.Toast
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.calvenix.app.SessionManager
import com.calvenix.app.ui.locales.CalvenixLocaleManager
import com.calvenix.app.ui.theme.darkMuted
import com.calvenix.crypto.SecureStorageManager
import com.calvenix.network.CalvenixApiClient
import kotlinx.coroutines.launch

/**
 * Settings page (SettingsSubScreen.INVITE_DEFAULTS): how the user appears on new invites, by
 * default. Saved to the server and to the profile's local invite defaults.
 */
@Composable
fun InviteDefaultsScreen(onBackClick: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Remembered, so one client outlives recompositions and is reused for every save.
    val apiClient = remember { CalvenixApiClient() }
    // These starting values ("nick", "", "profile", 0) show until loadInviteDefaults replaces
    // them; the name mode is compared as the literal strings "nick" and "custom" below.
    val nameMode = remember { mutableStateOf("nick") }
    val nameCustom = remember { mutableStateOf("") }
    val photoMode = remember { mutableStateOf("profile") }
    val avatarIndex = remember { mutableStateOf(0) }
    val isSaving = remember { mutableStateOf(false) }
    // Keyed on Unit, so the load runs once when the screen enters composition, writing into the
    // same state objects the controls edit.
    LaunchedEffect(Unit) { loadInviteDefaults(context, nameMode, nameCustom, photoMode, avatarIndex) }
    // System back goes to the same callback as the back row.
    BackHandler(onBack = onBackClick)

    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 24.dp)
    ) {
        // A null indication makes the back row clickable without a ripple.
        Row(
            Modifier
                .clickable(remember { MutableInteractionSource() }, null, onClick = onBackClick)
                .padding(top = 14.dp, bottom = 4.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back", modifier = Modifier.size(18.dp), tint = Color.White)
            Spacer(Modifier.width(6.dp))
            Text(CalvenixLocaleManager.zString("sec_back", "Settings"), fontSize = 14.sp, fontWeight = FontWeight.Bold, color = Color.White)
        }
        Spacer(Modifier.height(10.dp))
        SheetTitle(CalvenixLocaleManager.zString("INVDEF_TITLE", "Invite defaults"))
        Text(
            CalvenixLocaleManager.zString("INVDEF_SUB", "How you appear to people who accept your new invites."),
            color = darkMuted, fontSize = 14.sp
        )
        Spacer(Modifier.height(20.dp))
        InviteSectionLabel(CalvenixLocaleManager.zString("INV_NAME_MODE", "How you appear"))
        ChoiceRow(smallPersonIcon, CalvenixLocaleManager.zString("INV_NAME_NICK", "My nickname"), nameMode.value == "nick") { nameMode.value = "nick" }
        ChoiceRow(smallPersonIcon, CalvenixLocaleManager.zString("INV_NAME_CUSTOM", "Another name"), nameMode.value == "custom") { nameMode.value = "custom" }
        // The field shows only in custom mode, but nameCustom keeps its text after switching back
        // to nickname, and that text is still saved.
        if (nameMode.value == "custom") SheetTextField(nameCustom, CalvenixLocaleManager.zString("INV_NAME_HINT", "Name shown to them"))
        Spacer(Modifier.height(12.dp))
        PhotoModeSection(photoMode, avatarIndex)
        Spacer(Modifier.height(24.dp))
        // Disabling while isSaving is true stops a second tap from starting another save before
        // the first finishes.
        PrimaryButton(CalvenixLocaleManager.zString("INVDEF_SAVE", "Save"), enabled = !isSaving.value) {
            val account = SessionManager.activeAccount
            // With no active account or token the click returns before isSaving is set, so nothing
            // happens and no toast appears.
            val token = account?.tokenuuid ?: return@PrimaryButton
            isSaving.value = true
            scope.launch {
                // runCatching turns any exception from saveInviteDefaults into a failure, and
                // whatever the call returns is discarded; saved is true only when it returned
                // normally.
                val saved = runCatching { saveInviteDefaults(apiClient, token, nameMode, nameCustom, photoMode, avatarIndex) }.isSuccess
                // The account is captured before launch, so the local copy goes to the profile
                // that was active when Save was tapped. It is written only after the server save
                // succeeded.
                if (saved && account.profileid != null) {
                    val pid = account.profileid
                    // Keys carry the profile id, e.g. id 42 gives "invite_default_name_mode_42",
                    // so each profile keeps its own defaults; apply() writes in the background.
                    SecureStorageManager(context).getSharedPreferences().edit()
                        .putString("invite_default_name_mode_$pid", nameMode.value)
                        .putString("invite_default_name_custom_$pid", nameCustom.value)
                        .putString("invite_default_photo_mode_$pid", photoMode.value)
                        .putInt("invite_default_avatar_index_$pid", avatarIndex.value)
                        .apply()
                }
                // Cleared on both success and failure, so the button is enabled again either way.
                isSaving.value = false
                Toast.makeText(
                    context,
                    if (saved) CalvenixLocaleManager.getZString(context, "INVDEF_SAVED", "Invite defaults saved")
                    else CalvenixLocaleManager.getZString(context, "INVDEF_ERR", "Could not save invite defaults"),
                    Toast.LENGTH_SHORT
                ).show()
            }
        }
        Spacer(Modifier.height(24.dp))
    }
}
