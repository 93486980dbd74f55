/*
 * Runs the settings tab: a scrollable list of grouped rows, the pages opened from it, and dialogs
 * for push delivery, language and account deletion. SettingsScreen holds which page is open and
 * swaps the list for that page; the list reports taps back through open. Push mode is read from
 * and written to shared preferences per profile, and the language goes to CalvenixLocaleManager.
 * Deletion calls deleteAccountAction, shows the result and, on success, clears local session data
 * once the user dismisses it.
 */
package com.calvenix.app.ui.main

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.BugReport
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Devices
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.Language
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.MusicNote
import androidx.compose.material.icons.filled.Notifications
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.PersonAdd
import androidx.compose.material.icons.filled.Security
import androidx.compose.material.icons.filled.Shield
import androidx.compose.material.icons.filled.SupportAgent
import androidx.compose.material.icons.filled.VerifiedUser
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.calvenix.app.CalvenixApplication
import com.calvenix.app.SessionManager
import com.calvenix.app.ui.locales.CalvenixLocaleManager
import com.calvenix.app.ui.theme.darkCyan
import com.calvenix.app.ui.theme.darkMuted
import com.calvenix.app.ui.theme.darkRed
import com.calvenix.crypto.SecureStorageManager
import com.calvenix.network.CalvenixApiClient
import kotlinx.coroutines.launch

/**
 * A private accent palette for row icons; each row pairs one colour with the same colour at 12%
 * alpha as the icon background.
 */
private val CyanColor = Color(0xFF36E6E0)
private val VioletColor = Color(0xFF8B6BFF)
private val GreenColor = Color(0xFF2EE6A6)
private val AmberColor = Color(0xFFFFCF6B)
private val RedColor = Color(0xFFFF6B81)

/**
 * The settings tab: the main list and, on top of it, one page per [SettingsSubScreen]. Any page
 * other than MAIN counts as a sub-screen, reported through onSubScreenChange so the host hides its
 * header and bottom bar; Back returns to the list.
 */
@Composable
fun SettingsScreen(onSubScreenChange: (Boolean) -> Unit) {
    val context = LocalContext.current
    // rememberSaveable keeps the open page across configuration changes and state restoration.
    var sub by rememberSaveable { mutableStateOf(SettingsSubScreen.MAIN) }
    // Runs on the first composition too, so the host learns at once whether a sub-screen is
    // showing; each page change reports again.
    LaunchedEffect(sub) { onSubScreenChange(sub != SettingsSubScreen.MAIN) }
    // Back is intercepted only off the main list; on the list itself, the system or host handles
    // it.
    BackHandler(enabled = sub != SettingsSubScreen.MAIN) { sub = SettingsSubScreen.MAIN }
    val back = { sub = SettingsSubScreen.MAIN }
    // MAIN also falls through to the else branch and shows the list.
    when (sub) {
        // The account page gets no back callback here, so system Back, through the handler above,
        // is the way out of it. Logout goes straight to SessionManager.
        SettingsSubScreen.PROFILE -> AccountScreen(onLogout = {
            SessionManager.logout(context)
        })
        SettingsSubScreen.SECURITY -> SecurityScreen(back)
        SettingsSubScreen.PERMISSIONS -> PermissionsScreen(back)
        SettingsSubScreen.DEVICES -> DevicesScreen(back)
        SettingsSubScreen.PROTECTOR -> ProtectorScreen(back)
        SettingsSubScreen.INVITE_DEFAULTS -> InviteDefaultsScreen(back)
        SettingsSubScreen.SOUNDS -> SoundsScreen(back)
        SettingsSubScreen.ABOUT_APP -> AboutAppScreen(back)
        SettingsSubScreen.HOW_IT_WORKS -> HowCalvenixWorksScreen(back)
        SettingsSubScreen.HELP_CONTACT -> HelpContactScreen(back)
        SettingsSubScreen.DEBUG -> DebugLogScreen(back)
        // Push delivery is chosen in a dialog on the list; chats & messaging has no page of its own.
        else -> SettingsMain { sub = it }
    }
}

/**
 * Builds the main list. open switches SettingsScreen to a page, while push, language and deletion
 * are handled here with local dialog flags.
 */
@Composable
private fun SettingsMain(open: (SettingsSubScreen) -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Client and storage are remembered, so recompositions reuse one instance of each.
    val apiClient = remember { CalvenixApiClient() }
    val secureStorage = remember { SecureStorageManager(context) }
    // Follows the session flow, so username, pid and the deletion token update when the signed-in
    // account changes.
    val account by SessionManager.activeAccountFlow.collectAsState()
    val lang by CalvenixLocaleManager.currentLanguage.collectAsState()
    // Without an active account pid is 0, so push settings are read and written under the key for
    // profile 0.
    val pid = account?.profileid ?: 0
    // Decides both the default push mode and whether Google push is offered at all.
    val hasGms = CalvenixApplication.hasGms
    // Stored per profile as "push_delivery_<pid>": "fcm" (Google) or "service" (own connection).
    var pushMode by remember(pid) {
        // Keyed on pid, so switching profiles reloads the mode. With nothing stored, the default
        // is "fcm" when Google services are present and "service" otherwise; the final fallback
        // covers a null from getString.
        mutableStateOf(secureStorage.getSharedPreferences().getString("push_delivery_$pid", if (hasGms) "fcm" else "service") ?: "service")
    }
    var showPush by remember { mutableStateOf(false) }
    var showLanguage by remember { mutableStateOf(false) }
    var showDelete by remember { mutableStateOf(false) }
    // Kept as MutableState objects rather than delegated vars, because deleteAccountAction
    // receives and sets them.
    val deleteSuccess = remember { mutableStateOf(false) }
    val deleteMessage = remember { mutableStateOf("") }
    val showDeleteStatus = remember { mutableStateOf(false) }

    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 20.dp, vertical = 8.dp)) {
        SettingsTitle(
            CalvenixLocaleManager.zString("set_title", "Settings"),
            CalvenixLocaleManager.zString("set_sub", "Your account, privacy and this app.")
        )
        SettingsSection(CalvenixLocaleManager.zString("set_group_account", "Account")) {
            // The true before the click handler draws a divider under the row; the last row of
            // each section leaves it out.
            SettingsRow(Icons.Default.Person, CyanColor, CyanColor.copy(alpha = 0.12f),
                CalvenixLocaleManager.zString("set_profile", "Account"), CalvenixLocaleManager.zString("set_profile_d", "Signed in as"),
                account?.username ?: "", true) { open(SettingsSubScreen.PROFILE) }
            SettingsRow(Icons.Default.Lock, VioletColor, VioletColor.copy(alpha = 0.12f),
                CalvenixLocaleManager.zString("sec_title", "Security options"), CalvenixLocaleManager.zString("sec_sub", "How you sign in and protect your account."),
                "", true) { open(SettingsSubScreen.SECURITY) }
            SettingsRow(Icons.Default.Devices, CyanColor, CyanColor.copy(alpha = 0.12f),
                CalvenixLocaleManager.zString("dev_title", "Devices"), CalvenixLocaleManager.zString("dev_sub", "Where your account is signed in."),
                "") { open(SettingsSubScreen.DEVICES) }
        }
        Spacer(Modifier.height(22.dp))
        SettingsSection(CalvenixLocaleManager.zString("set_group_privacy", "Privacy")) {
            SettingsRow(Icons.Default.Shield, GreenColor, GreenColor.copy(alpha = 0.12f),
                CalvenixLocaleManager.zString("set_protector", "Protector"), CalvenixLocaleManager.zString("set_protector_d", "Strip metadata and guard links."),
                "", true) { open(SettingsSubScreen.PROTECTOR) }
            SettingsRow(Icons.Default.VerifiedUser, AmberColor, AmberColor.copy(alpha = 0.12f),
                CalvenixLocaleManager.zString("set_permissions", "Permissions"), CalvenixLocaleManager.zString("set_permissions_d", "What the app may use on this phone."),
                "", true) { open(SettingsSubScreen.PERMISSIONS) }
            SettingsRow(Icons.Default.PersonAdd, CyanColor, CyanColor.copy(alpha = 0.12f),
                CalvenixLocaleManager.zString("set_invite_defaults", "Invite defaults"), CalvenixLocaleManager.zString("set_invite_defaults_d", "How new invites show you."),
                "") { open(SettingsSubScreen.INVITE_DEFAULTS) }
        }
        Spacer(Modifier.height(22.dp))
        SettingsSection(CalvenixLocaleManager.zString("set_group_notif", "Notifications")) {
            SettingsRow(Icons.Default.MusicNote, VioletColor, VioletColor.copy(alpha = 0.12f),
                CalvenixLocaleManager.zString("set_sounds", "Sounds"), CalvenixLocaleManager.zString("set_sounds_d", "Message and call sounds."),
                "", true) { open(SettingsSubScreen.SOUNDS) }
            // The value column shows the stored mode's label, and the row opens the push dialog
            // instead of a page.
            SettingsRow(Icons.Default.Notifications, CyanColor, CyanColor.copy(alpha = 0.12f),
                CalvenixLocaleManager.zString("set_push", "Push delivery"), CalvenixLocaleManager.zString("set_push_d", "How new messages reach this phone."),
                pushLabel(context, pushMode)) { showPush = true }
        }
        Spacer(Modifier.height(22.dp))
        SettingsSection(CalvenixLocaleManager.zString("set_group_app", "App")) {
            // Shows the flag and name of the language held in the locale manager's flow.
            SettingsRow(Icons.Default.Language, GreenColor, GreenColor.copy(alpha = 0.12f),
                CalvenixLocaleManager.zString("set_language", "Language"), CalvenixLocaleManager.zString("set_language_d", "The language of the app."),
                CalvenixLocaleManager.languageFor(lang).let { "${it.flag} ${it.name}" }, true) { showLanguage = true }
            SettingsRow(Icons.Default.Info, CyanColor, CyanColor.copy(alpha = 0.12f),
                CalvenixLocaleManager.zString("set_about", "About the app"), CalvenixLocaleManager.zString("set_about_d", "Version, diagnostics and updates."),
                "", true) { open(SettingsSubScreen.ABOUT_APP) }
            SettingsRow(Icons.Default.Security, VioletColor, VioletColor.copy(alpha = 0.12f),
                CalvenixLocaleManager.zString("set_how", "How it works"), CalvenixLocaleManager.zString("set_how_d", "What keeps your messages private."),
                "", true) { open(SettingsSubScreen.HOW_IT_WORKS) }
            SettingsRow(Icons.Default.SupportAgent, AmberColor, AmberColor.copy(alpha = 0.12f),
                CalvenixLocaleManager.zString("set_help", "Help & contact"), CalvenixLocaleManager.zString("set_help_d", "Questions and support."),
                "", true) { open(SettingsSubScreen.HELP_CONTACT) }
            SettingsRow(Icons.Default.BugReport, darkMuted, Color.White.copy(alpha = 0.06f),
                CalvenixLocaleManager.zString("set_debug", "Debug logs"), CalvenixLocaleManager.zString("set_debug_d", "Send logs to help fix a problem."),
                "") { open(SettingsSubScreen.DEBUG) }
        }
        Spacer(Modifier.height(22.dp))
        SettingsSection(CalvenixLocaleManager.zString("set_group_danger", "Danger zone")) {
            SettingsRow(Icons.Default.Delete, RedColor, RedColor.copy(alpha = 0.12f),
                CalvenixLocaleManager.zString("set_delete", "Delete account"), CalvenixLocaleManager.zString("set_delete_d", "Removes your account and all its data for good."),
                "") { showDelete = true }
        }
        Spacer(Modifier.height(24.dp))
    }

    if (showPush) {
        // "fcm" is offered only when Google services are present; "service" is always available.
        ChoiceDialog(
            CalvenixLocaleManager.zString("set_push", "Push delivery"),
            listOfNotNull(if (hasGms) "fcm" else null, "service"), pushMode, { pushLabel(context, it) },
            onDismiss = { showPush = false }
        ) { mode ->
            showPush = false
            // The choice applies at once: the dialog closes, the state change updates the row
            // label, and apply writes the preference in the background.
            pushMode = mode
            secureStorage.getSharedPreferences().edit().putString("push_delivery_$pid", mode).apply()
        }
    }
    if (showLanguage) {
        ChoiceDialog(
            CalvenixLocaleManager.zString("set_language", "Language"),
            CalvenixLocaleManager.SUPPORTED_LANGUAGES.map { it.code }, lang,
            { code -> CalvenixLocaleManager.languageFor(code).let { "${it.flag} ${it.name}" } },
            onDismiss = { showLanguage = false }
        ) { code ->
            showLanguage = false
            // The language row reads currentLanguage rather than local state, so no local variable
            // is updated here.
            CalvenixLocaleManager.setLanguage(code, context)
        }
    }
    if (showDelete) {
        // Remembered inside the if, so the typed password is forgotten each time the dialog
        // closes.
        var password by remember { mutableStateOf("") }
        AlertDialog(
            onDismissRequest = { showDelete = false },
            title = { Text(CalvenixLocaleManager.zString("set_delete", "Delete account"), color = Color.White, fontWeight = FontWeight.Bold) },
            text = {
                Column {
                    Text(CalvenixLocaleManager.zString("set_delete_confirm", "Enter your password to delete your account. This can't be undone."), color = darkMuted, fontSize = 13.sp)
                    Spacer(Modifier.height(10.dp))
                    OutlinedTextField(password, { password = it }, singleLine = true, visualTransformation = PasswordVisualTransformation(),
                        label = { Text(CalvenixLocaleManager.zString("sec_dlg_pwd_current", "Current password")) })
                }
            },
            confirmButton = {
                TextButton(enabled = password.isNotEmpty(), onClick = {
                    showDelete = false
                    val token = account?.tokenuuid
                    if (token == null) {
                        // Without a session token nothing is sent to the server; the error goes
                        // straight to the status dialog.
                        deleteSuccess.value = false
                        deleteMessage.value = CalvenixLocaleManager.getZString(context, "SEC_ERR_NO_SESSION", "No active session found")
                        showDeleteStatus.value = true
                        return@TextButton
                    }
                    scope.launch {
                        // deleteAccountAction fills deleteSuccess and deleteMessage from the
                        // outcome. The status dialog is shown only after it returns, with the
                        // values it left.
                        deleteAccountAction(apiClient, token, password,
                            CalvenixLocaleManager.getZString(context, "set_delete_ok", "Your account was deleted."),
                            CalvenixLocaleManager.getZString(context, "set_delete_fail", "Couldn't delete the account."),
                            deleteSuccess, deleteMessage)
                        showDeleteStatus.value = true
                    }
                }) { Text(CalvenixLocaleManager.zString("set_delete_yes", "Delete"), color = darkRed, fontWeight = FontWeight.Bold) }
            },
            dismissButton = { TextButton(onClick = { showDelete = false }) { Text(CalvenixLocaleManager.zString("sec_dlg_cancel", "Cancel"), color = darkMuted) } }
        )
    }
    // After a deletion the local data goes too, once the user has read the message.
    CalvenixStatusDialog(showDeleteStatus.value, deleteSuccess.value, deleteMessage.value) {
        // A failed deletion only closes the dialog and leaves the session as it was.
        showDeleteStatus.value = false
        if (deleteSuccess.value) {
            SessionManager.logoutFullClear(context)
        }
    }
}

/**
 * Any mode other than "fcm" is labelled as the app's own connection.
 */
private fun pushLabel(context: android.content.Context, mode: String): String =
    if (mode == "fcm") CalvenixLocaleManager.getZString(context, "set_push_fcm", "Google push")
    else CalvenixLocaleManager.getZString(context, "set_push_service", "calvenix connection")

@Composable
private fun ChoiceDialog(
    title: String,
    options: List<String>,
    selected: String,
    label: (String) -> String,
    onDismiss: () -> Unit,
    onChoose: (String) -> Unit
) {
    // There is no confirm step: tapping a row or its radio button calls onChoose with that option,
    // and the caller must close the dialog there. Close only dismisses.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(title, color = Color.White, fontWeight = FontWeight.Bold) },
        text = {
            Column {
                options.forEach { option ->
                    Row(Modifier.fillMaxWidth().clickable { onChoose(option) }, verticalAlignment = Alignment.CenterVertically) {
                        // Marks the option equal to selected; if selected is not among the
                        // options, nothing is marked.
                        RadioButton(selected = option == selected, onClick = { onChoose(option) })
                        Text(label(option), color = Color.White, fontSize = 14.sp)
                    }
                }
            }
        },
        confirmButton = { TextButton(onClick = onDismiss) { Text(CalvenixLocaleManager.zString("sec_dlg_close", "Close"), color = darkCyan) } }
    )
}
