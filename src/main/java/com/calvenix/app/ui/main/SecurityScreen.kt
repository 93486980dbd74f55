/*
 * Builds the security settings screen in Jetpack Compose. It reads the active account from
 * SessionManager and loads that profile's settings from SecureStorageManager into remembered state
 * holders. It then lays out sections for credentials, PIN and fingerprint unlock, the verification
 * timeout and, in site builds only, the panic password. The holders are created once in
 * SecurityScreen and passed by reference into the row composables and the top-level callbacks,
 * which write both the holder and storage, so a change shows on the next recomposition. Each
 * dialog is emitted after the main column and is driven by its own Boolean holder. The dialog
 * callbacks share one status dialog whose success flag and message are set before it is made
 * visible.
 */
package com.calvenix.app.ui.main

import android.content.Context
import androidx.biometric.BiometricManager
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Fingerprint
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.calvenix.app.BuildConfig
import com.calvenix.app.SessionManager
import com.calvenix.app.ui.locales.CalvenixLocaleManager
import com.calvenix.app.ui.theme.calvenixTypography
import com.calvenix.app.ui.theme.darkLine
import com.calvenix.app.ui.theme.darkMuted
import com.calvenix.crypto.SecureStorageManager
import com.calvenix.network.CalvenixApiClient
import com.calvenix.shared.model.AccountData
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch


/**
 * Entry composable for the screen; onBackClick is invoked only from the back row at the top. All
 * state is created before any layout, and the dialogs are emitted after the scrolling column,
 * reading the same holders the rows write.
 */
@Composable
fun SecurityScreen(
    onBackClick: () -> Unit
) {
    // Collected as state so an account switch recomposes the screen and re-runs every remember
    // keyed on activeAccount; the holder itself is handed to the helpers below.
    val account = SessionManager.activeAccountFlow.collectAsState()
    // May be null when no session is active. Every profileid read below then passes null to
    // storage, and username falls back to the empty string.
    val activeAccount = account.value
    val context = LocalContext.current
    // Remembered without a key, so one SecureStorageManager serves this screen for as long as it
    // stays in composition, including across account switches.
    val secureStorage = remember { SecureStorageManager(context) }

    // State
    val username = remember(activeAccount) { mutableStateOf(activeAccount?.username ?: "") }
    // The dialog flags are not keyed on the account, so a dialog that is already open stays open
    // if the active account changes while it is showing.
    val showNicknameDialog = remember { mutableStateOf(false) }
    val showPasswordDialog = remember { mutableStateOf(false) }
    val showPanicPasswordDialog = remember { mutableStateOf(false) }
    val showChangePinDialog = remember { mutableStateOf(false) }
    val showViewPinDialog = remember { mutableStateOf(false) }
    val showTimeoutDialog = remember { mutableStateOf(false) }

    // Both timeout values are re-read from storage for the new profile whenever activeAccount
    // changes. With no account, the profile id passed to storage is null.
    val inactivityTimeout = remember(activeAccount) {
        mutableStateOf(secureStorage.getInactivityTimeout(activeAccount?.profileid))
    }
    val neverAskAgain = remember(activeAccount) {
        mutableStateOf(secureStorage.isNeverAskAgainEnabled(activeAccount?.profileid))
    }

    // Observe language changes so the timeout text is rebuilt
    val currentLang by com.calvenix.app.ui.locales.CalvenixLocaleManager.currentLanguage.collectAsState()

    // Format timeout display string
    val currentTimeoutText = remember(inactivityTimeout.value, neverAskAgain.value, currentLang) {
        // Order matters: never-ask-again overrides any timeout. The sentinels -1 and 0 must be
        // tested before the numeric branches. For example, 120 shows "2 Hours" and 90 shows "90
        // Minutes".
        val minutes = inactivityTimeout.value
        when {
            neverAskAgain.value -> CalvenixLocaleManager.getZString(context, "never_ask_again", "Never ask again")
            minutes == -1 -> CalvenixLocaleManager.getZString(context, "timeout_unlock", "After screen lock")
            minutes == 0 -> CalvenixLocaleManager.getZString(context, "until_close", "Until I close the app")
            // The hours branch needs a positive multiple of 60. For example, 180 becomes "3
            // Hours", while 150 fails the % 60 test and falls to the minutes text as "150
            // Minutes".
            minutes > 0 && minutes % 60 == 0 -> "${minutes / 60} ${CalvenixLocaleManager.getZString(context, "timeout_hours", "Hours")}"
            else -> "$minutes ${CalvenixLocaleManager.getZString(context, "minutes", "Minutes")}"
        }
    }

    // An empty string means "no PIN". The View PIN button, the PIN switch guard and
    // ChangePinDialog's second argument all rely on that.
    val currentPin = remember(activeAccount) {
        // The stored PIN is looked up only when a profile id exists. A null account or a null id
        // both give the empty string without calling storage.
        mutableStateOf(activeAccount?.profileid?.let { secureStorage.getPinForProfile(it) } ?: "")
    }
    // The switch only shows as on when the stored flag is set and a PIN actually exists.
    val isPinUnlockEnabled = remember(activeAccount) {
        // This reads currentPin.value once, when the block runs, so the pairing of flag and PIN is
        // checked only on account change. For example, a stored flag of true with an empty PIN
        // yields false here. Later edits go through onPinUnlockCheckedChange and onPinChanged.
        mutableStateOf(secureStorage.isPinUnlockEnabled(activeAccount?.profileid) && currentPin.value.isNotEmpty())
    }
    // Per-profile flag, changed afterwards only through onWipeOthersToggled from the panic
    // section's switch.
    val isWipeOthersEnabled = remember(activeAccount) {
        mutableStateOf(secureStorage.isWipeOthersEnabled(activeAccount?.profileid))
    }
    // Derived from the account's stored panic password; set to true after a successful save.
    val isPanicPasswordSet = remember(activeAccount) {
        // A null account, a null hash and an empty hash all count as not set. onPanicPasswordSet
        // flips the holder to true directly after a save.
        mutableStateOf(!activeAccount?.panicPasswordHash.isNullOrEmpty())
    }

    // Hardware Biometric Fingerprint states
    val biometricManager = remember { BiometricManager.from(context) }
    // BIOMETRIC_WEAK also accepts strong (class 3) sensors.
    val canUseBiometric = remember {
        // Computed once when the screen enters composition and not rechecked on later
        // recompositions. Any result other than BIOMETRIC_SUCCESS shows the fingerprint row's
        // not-available text and disables its switch.
        biometricManager.canAuthenticate(BiometricManager.Authenticators.BIOMETRIC_WEAK) == BiometricManager.BIOMETRIC_SUCCESS
    }
    // On only when the stored biometric login belongs to this same profile.
    val isFingerprintEnabled = remember(activeAccount) {
        // Because && short-circuits, loginWithBiometric() runs only after hasBiometricAccount()
        // returned true. The match is made on profileid alone.
        mutableStateOf(
            secureStorage.hasBiometricAccount() && secureStorage.loginWithBiometric()?.profileid == activeAccount?.profileid
        )
    }

    // Scrollable column holding every visible row. Sections are separated by fixed 22dp spacers,
    // and the panic section adds its own spacer only when it is shown.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 20.dp, vertical = 8.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // Back Action Button
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = 10.dp, bottom = 4.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Only this inner row is clickable, so the tap target for going back is the icon and
            // label, not the full width of the outer row.
            Row(
                modifier = Modifier
                    .clickable { onBackClick() }
                    .padding(horizontal = 4.dp, vertical = 8.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Icon(
                    imageVector = Icons.AutoMirrored.Filled.ArrowBack,
                    contentDescription = "Back",
                    modifier = Modifier.size(18.dp),
                    tint = Color.White
                )
                Spacer(modifier = Modifier.width(6.dp))
                Text(
                    text = CalvenixLocaleManager.zString("sec_back", "Settings"),
                    color = Color.White,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.Bold
                )
            }
        }

        // Header Title Row
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = 10.dp, bottom = 4.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Icon(
                imageVector = Icons.Default.Lock,
                contentDescription = null,
                modifier = Modifier.size(24.dp),
                tint = CyanColor
            )
            Spacer(modifier = Modifier.width(10.dp))
            Text(
                text = CalvenixLocaleManager.zString("sec_title", "Security options"),
                color = Color.White,
                fontSize = 28.sp,
                fontWeight = FontWeight.Bold,
                fontFamily = calvenixTypography.headlineLarge.fontFamily
            )
        }

        Text(
            text = CalvenixLocaleManager.zString("sec_sub", "How you sign in and protect your account."),
            color = darkMuted,
            fontSize = 13.5.sp,
            lineHeight = 19.sp,
            modifier = Modifier.padding(bottom = 20.dp)
        )

        // Long nicknames are shortened for display
        val displayUsername = remember(username.value) {
            // Cut after 10 characters and followed by four dots. Only the display is shortened;
            // the dialog gets the full username.
            if (username.value.length > 10) username.value.take(10) + "...." else username.value
        }

        // SECTION 1: Main Credentials
        SettingsSection(CalvenixLocaleManager.zString("sec_group_main", "Main credentials")) {
            // Receives the shortened name for display plus the two flags. The rows set a flag to
            // true, and NicknameDialog and PasswordDialog below read that flag as their
            // visibility.
            NicknameAndPasswordRows(displayUsername, showNicknameDialog, showPasswordDialog)
        }

        Spacer(modifier = Modifier.height(22.dp))

        // SECTION 2: Quick Unlock (PIN & Fingerprint)
        SettingsSection(CalvenixLocaleManager.zString("sec_group_quick", "Quick unlock")) {
            // Gets the holders themselves rather than their values, so the switches and buttons
            // inside write straight into SecurityScreen's state. account is passed as the State,
            // so callbacks read the account current at tap time.
            SecuritySettingsSection(
                currentPin, isPinUnlockEnabled, secureStorage, account,
                showChangePinDialog, showViewPinDialog, isFingerprintEnabled, canUseBiometric
            )
        }

        Spacer(modifier = Modifier.height(22.dp))

        // SECTION 3: Quick Login
        SettingsSection(CalvenixLocaleManager.zString("sec_group_timeout", "Quick login & verify identity")) {
            // The text arrives already formatted from the timeout and never-ask-again values. The
            // row only displays it and opens the timeout dialog.
            timeoutSettingRow(currentTimeoutText, showTimeoutDialog)
        }


        // SECTION 4: Panic Password
        if (com.calvenix.app.BuildConfig.IS_SITE_BUILD) {
            // This spacer sits inside the build check. When IS_SITE_BUILD is false, the column
            // goes straight from the timeout section to the bottom spacer.
            Spacer(modifier = Modifier.height(22.dp))
            Column(modifier = Modifier.fillMaxWidth()) {
                Text(
                    text = CalvenixLocaleManager.zString("sec_group_panic", "Emergency \u00b7 Panic mode"),
                    modifier = Modifier.padding(start = 6.dp, bottom = 8.dp),
                    color = RedColor,
                    fontSize = 11.sp,
                    fontWeight = FontWeight.Bold,
                    letterSpacing = 1.6.sp
                )
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(16.dp))
                        .background(
                            Brush.linearGradient(
                                listOf(RedColor.copy(alpha = 0.06f), RedColor.copy(alpha = 0.02f))
                            )
                        )
                        .border(1.dp, RedColor.copy(alpha = 0.28f), RoundedCornerShape(16.dp))
                ) {
                    // Warning header
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(horizontal = 16.dp, vertical = 14.dp)
                            .border(BorderStroke(0.dp, Color.Transparent)),
                        verticalAlignment = Alignment.Top
                    ) {
                        Box(
                            modifier = Modifier
                                .size(36.dp)
                                .clip(RoundedCornerShape(11.dp))
                                .background(RedColor.copy(alpha = 0.15f)),
                            contentAlignment = Alignment.Center
                        ) {
                            Icon(
                                imageVector = Icons.Default.Warning,
                                contentDescription = null,
                                modifier = Modifier.size(19.dp),
                                tint = RedColor
                            )
                        }
                        Spacer(modifier = Modifier.width(12.dp))
                        Column {
                            Text(
                                text = CalvenixLocaleManager.zString("sec_panic_title", "Destroy everything"),
                                color = Color.White,
                                fontSize = 17.sp,
                                fontWeight = FontWeight.Bold,
                                fontFamily = calvenixTypography.headlineLarge.fontFamily,
                                lineHeight = 21.sp
                            )
                            Spacer(modifier = Modifier.height(3.dp))
                            Text(
                                text = CalvenixLocaleManager.zString(
                                    "sec_panic_d",
                                    "Sign in with the panic password and calvenix permanently destroys all your data. Use only in extreme situations."
                                ),
                                color = Color(0xFFFFC0CA),
                                fontSize = 12.5.sp,
                                lineHeight = 17.sp
                            )
                        }
                    }

                    // The row after this divider is clickable across its full width and opens the
                    // panic password dialog. It shows only a Set or Not set status taken from
                    // isPanicPasswordSet, never any part of the password.
                    HorizontalDivider(thickness = 1.dp, color = RedColor.copy(alpha = 0.15f))

                    // Panic password row
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .clickable { openPanicPasswordDialog(showPanicPasswordDialog) }
                            .padding(horizontal = 16.dp, vertical = 13.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Box(
                            modifier = Modifier
                                .size(30.dp)
                                .clip(RoundedCornerShape(9.dp))
                                .background(RedColor.copy(alpha = 0.12f)),
                            contentAlignment = Alignment.Center
                        ) {
                            Icon(
                                imageVector = Icons.Default.Edit,
                                contentDescription = null,
                                modifier = Modifier.size(15.dp),
                                tint = RedColor
                            )
                        }
                        Spacer(modifier = Modifier.width(14.dp))
                        Column(modifier = Modifier.weight(1f)) {
                            Text(
                                text = CalvenixLocaleManager.zString("sec_row_panic_set", "Set panic password"),
                                color = Color.White,
                                fontSize = 13.5.sp,
                                fontWeight = FontWeight.SemiBold,
                                lineHeight = 17.sp
                            )
                            Text(
                                text = CalvenixLocaleManager.zString(
                                    "sec_row_panic_set_d",
                                    "A separate password that triggers destruction."
                                ),
                                color = Color(0xFFFFC0CA),
                                fontSize = 11.5.sp,
                                lineHeight = 15.sp
                            )
                        }
                        // Text and color both follow isPanicPasswordSet. The row shows green "Set"
                        // when the account already carries a hash or after a successful save, and
                        // amber "Not set" otherwise.
                        Text(
                            text = if (isPanicPasswordSet.value) {
                                CalvenixLocaleManager.zString("sec_row_panic_val_set", "Set")
                            } else {
                                CalvenixLocaleManager.zString("sec_row_panic_val_not_set", "Not set")
                            },
                            color = if (isPanicPasswordSet.value) GreenColor else AmberColor,
                            fontSize = 13.sp,
                            fontWeight = FontWeight.Bold
                        )
                        Spacer(modifier = Modifier.width(8.dp))
                        Icon(
                            imageVector = Icons.Default.ChevronRight,
                            contentDescription = null,
                            modifier = Modifier.size(14.dp),
                            tint = RedColor
                        )
                    }

                    // Unlike the row above, the wipe row is not clickable as a whole; only its
                    // switch changes the setting.
                    HorizontalDivider(thickness = 1.dp, color = RedColor.copy(alpha = 0.15f))

                    // Wipe other devices row
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(horizontal = 16.dp, vertical = 13.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Box(
                            modifier = Modifier
                                .size(30.dp)
                                .clip(RoundedCornerShape(9.dp))
                                .background(RedColor.copy(alpha = 0.12f)),
                            contentAlignment = Alignment.Center
                        ) {
                            Icon(
                                imageVector = Icons.Default.Warning,
                                contentDescription = null,
                                modifier = Modifier.size(15.dp),
                                tint = RedColor
                            )
                        }
                        Spacer(modifier = Modifier.width(14.dp))
                        Column(modifier = Modifier.weight(1f)) {
                            Text(
                                text = CalvenixLocaleManager.zString("sec_row_wipe_other", "Wipe my other devices too"),
                                color = Color.White,
                                fontSize = 13.5.sp,
                                fontWeight = FontWeight.SemiBold,
                                lineHeight = 17.sp
                            )
                            Text(
                                text = CalvenixLocaleManager.zString(
                                    "sec_row_wipe_other_d",
                                    "All devices signed in to this account get wiped."
                                ),
                                color = Color(0xFFFFC0CA),
                                fontSize = 11.5.sp,
                                lineHeight = 15.sp
                            )
                        }
                        // Toggling calls onWipeOthersToggled, which updates the holder first and
                        // then persists the flag for the account active at that moment.
                        Switch(
                            checked = isWipeOthersEnabled.value,
                            onCheckedChange = { enabled ->
                                onWipeOthersToggled(secureStorage, isWipeOthersEnabled, account, enabled)
                            },
                            colors = SwitchDefaults.colors(
                                checkedThumbColor = Color.White,
                                checkedTrackColor = RedColor,
                                uncheckedThumbColor = Color(0xFFFFC0CA),
                                uncheckedTrackColor = Color.White.copy(alpha = 0.08f)
                            )
                        )
                    }

                    HorizontalDivider(thickness = 1.dp, color = RedColor.copy(alpha = 0.15f))

                    // Warning tip
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(horizontal = 16.dp, vertical = 14.dp)
                    ) {
                        Icon(
                            imageVector = Icons.Default.Warning,
                            contentDescription = null,
                            modifier = Modifier
                                .size(13.dp)
                                .padding(top = 2.dp),
                            tint = RedColor
                        )
                        Spacer(modifier = Modifier.width(8.dp))
                        Text(
                            text = CalvenixLocaleManager.zString(
                                "sec_panic_tip",
                                "Once triggered, there is no undo. Keep the panic password very different from your master password."
                            ),
                            color = Color(0xFFFFC0CA),
                            fontSize = 11.5.sp,
                            lineHeight = 16.sp
                        )
                    }
                }
            }
        }

        Spacer(modifier = Modifier.height(24.dp))
    }

    // The scope is tied to this composable. Coroutines launched by the nickname and password
    // callbacks are cancelled if the screen leaves composition before they finish.
    val scope = rememberCoroutineScope()
    // One API client is kept per screen instance and shared by the nickname and password actions.
    val apiClient = remember { CalvenixApiClient() }

    // Status Dialog States
    val showStatusDialog = remember { mutableStateOf(false) }
    // The defaults are true and empty. Each callback in this file sets both holders before setting
    // showStatusDialog, so the dialog opens with the values of the action that triggered it.
    val statusDialogSuccess = remember { mutableStateOf(true) }
    val statusDialogMessage = remember { mutableStateOf("") }

    // Dialogs
    NicknameDialog(
        showNicknameDialog.value,
        { closeNicknameDialog(showNicknameDialog) },
        username.value,
        { newName: String ->
            saveNickname(scope, context, account, apiClient, username, secureStorage,
                statusDialogSuccess, statusDialogMessage, showStatusDialog, newName)
        }
    )

    // Plain password-change mode (false). Both the current and the new password are handed to
    // changePassword, which proceeds only when the active account has a session token.
    PasswordDialog(
        showPasswordDialog.value,
        { closePasswordDialog(showPasswordDialog) },
        false,
        { currentPassword: String, newPassword: String ->
            changePassword(scope, context, account, apiClient, secureStorage,
                statusDialogSuccess, statusDialogMessage, showStatusDialog, currentPassword, newPassword)
        }
    )

    // The same dialog is reused in panic mode (true). The first callback value is ignored.
    PasswordDialog(
        showPanicPasswordDialog.value,
        { closePanicPasswordDialog(showPanicPasswordDialog) },
        true,
        { unused: String, panicPassword: String ->
            onPanicPasswordSet(secureStorage, context, account, isPanicPasswordSet,
                statusDialogSuccess, statusDialogMessage, showStatusDialog, unused, panicPassword)
        }
    )

    // The second argument tells the dialog whether a PIN already exists.
    ChangePinDialog(
        showChangePinDialog.value,
        currentPin.value.isNotEmpty(),
        { closeChangePinDialog(showChangePinDialog) },
        { newPin: String ->
            onPinChanged(context, currentPin, account, secureStorage, isPinUnlockEnabled,
                statusDialogSuccess, statusDialogMessage, showStatusDialog, newPin)
        }
    )

    // Receives the PIN string itself. It can only be opened from the View PIN button, which is
    // disabled while the PIN is empty.
    ViewPinDialog(
        showViewPinDialog.value,
        { closeViewPinDialog(showViewPinDialog) },
        currentPin.value
    )

    // Starts from the current timeout and never-ask-again values. onTimeoutSaved writes the chosen
    // pair to the holders and to storage for the active profile.
    TimeoutSettingDialog(
        showTimeoutDialog.value,
        { closeTimeoutDialog(showTimeoutDialog) },
        inactivityTimeout.value,
        neverAskAgain.value,
        { timeout: Int, never: Boolean ->
            onTimeoutSaved(secureStorage, context, inactivityTimeout, neverAskAgain, account,
                statusDialogSuccess, statusDialogMessage, showStatusDialog, timeout, never)
        }
    )

    // One status dialog is shared by every action above.
    CalvenixStatusDialog(
        isStatusDialogVisible(showStatusDialog),
        isStatusDialogSuccess(statusDialogSuccess),
        statusDialogMessageValue(statusDialogMessage),
        { closeStatusDialog(showStatusDialog) }
    )
}

/**
 * Accent colors for the rows in this file. Most rows pair one of them as the icon tint with a
 * low-alpha copy of the same color as the icon background.
 */
private val CyanColor = Color(0xFF36E6E0)
private val VioletColor = Color(0xFF8B6BFF)
private val BlueColor = Color(0xFF4D8BFF)
private val GreenColor = Color(0xFF2EE6A6)
private val AmberColor = Color(0xFFFFCF6B)
private val RedColor = Color(0xFFFF6B81)

// Nickname and master-password rows; tapping a row opens its dialog.
@Composable
internal fun ColumnScope.NicknameAndPasswordRows(
    displayUsername: String,
    showNicknameDialog: MutableState<Boolean>,
    showPasswordDialog: MutableState<Boolean>,
) {
    // The value is displayUsername, already cut to 10 characters plus dots. Tapping sets the flag
    // that SecurityScreen's NicknameDialog reads.
    SettingsRow(
        icon = Icons.Filled.Person,
        iconColor = CyanColor,
        iconBg = CyanColor.copy(alpha = 0.1f),
        title = CalvenixLocaleManager.zString("sec_row_nick", "Nickname"),
        description = CalvenixLocaleManager.zString("sec_row_nick_d", "You sign in with this. Must be unique."),
        value = displayUsername,
        onClick = { showNicknameDialog.value = true },
    )
    SettingsDivider()
    // The row's value is a fixed mask rather than anything derived from the stored password, so
    // its width is the same for every account.
    SettingsRow(
        icon = Icons.Filled.Lock,
        iconColor = VioletColor,
        iconBg = VioletColor.copy(alpha = 0.12f),
        title = CalvenixLocaleManager.zString("sec_row_pwd", "Master password"),
        description = CalvenixLocaleManager.zString("sec_row_pwd_d", "Used to sign in. Can't be recovered."),
        value = "••••••••",
        onClick = { showPasswordDialog.value = true },
    )
}

/**
 * Renders the PIN and fingerprint rows of the quick-unlock section. Every MutableState parameter
 * is owned by SecurityScreen, so writes made here or in the callbacks show up there and in the
 * dialogs. canUseBiometric is a plain value computed once by the caller.
 */
@Composable
fun ColumnScope.SecuritySettingsSection(
    currentPin: MutableState<String>,
    isPinUnlockEnabled: MutableState<Boolean>,
    secureStorage: SecureStorageManager,
    account: State<AccountData?>,
    showChangePinDialog: MutableState<Boolean>,
    showViewPinDialog: MutableState<Boolean>,
    isFingerprintEnabled: MutableState<Boolean>,
    canUseBiometric: Boolean,
) {
    // ── Desbloquear com PIN ──────────────────────────────────────────────
    Row(
        Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp, vertical = 14.dp),
        verticalAlignment    = Alignment.CenterVertically,
    ) {
        Box(
            Modifier
                .size(34.dp)
                .clip(RoundedCornerShape(10.dp))
                .background(AmberColor.copy(alpha = 0.12f)),
            contentAlignment = Alignment.Center,
        ) {
            Icon(Icons.Default.Lock, contentDescription = null, modifier = Modifier.size(17.dp), tint = AmberColor)
        }
        Spacer(Modifier.width(14.dp))
        Column(Modifier.weight(1f)) {
            Text(
                text       = CalvenixLocaleManager.zString("sec_row_pin", "Unlock with PIN"),
                fontSize   = 14.5.sp,
                fontWeight = FontWeight.SemiBold,
                color      = Color.White,
                lineHeight = 18.sp,
            )
            Text(
                text       = CalvenixLocaleManager.zString("sec_row_pin_d", "Skip the master password between sessions."),
                fontSize   = 12.sp,
                color      = darkMuted,
                lineHeight = 16.sp,
            )
        }
        // The keys are holder objects, not their values, so the lambda is rebuilt only if one of
        // those objects is replaced. It reads the current PIN and account only when the switch
        // fires.
        val pinSwitchHandler = remember(currentPin, isPinUnlockEnabled, secureStorage, account) {
            { enabled: Boolean ->
                onPinUnlockCheckedChange(secureStorage, currentPin, showChangePinDialog, isPinUnlockEnabled, account, enabled)
            }
        }
        // checked reads isPinUnlockEnabled. pinSwitchHandler decides whether a tap changes that
        // holder or opens the PIN dialog instead.
        Switch(
            checked         = isPinUnlockEnabled.value,
            onCheckedChange = pinSwitchHandler,
            colors          = SwitchDefaults.colors(
                checkedThumbColor   = Color.White,
                checkedTrackColor   = CyanColor,
                uncheckedThumbColor = darkMuted,
                uncheckedTrackColor = Color.White.copy(alpha = 0.08f),
            ),
        )
    }

    // ── Indicador de PIN configurado + ações (visível só quando ativo) ───
    if (isPinUnlockEnabled.value) {
        // Recomputed on each recomposition of this block. It drives the View PIN button's enabled
        // state, its border and text color, and both button labels.
        val hasPin = currentPin.value.isNotEmpty()

        // Mostra as bolinhas (PIN preenchido normalmente, vazio se não houver)
        Row(
            Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp, vertical = 4.dp),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment     = Alignment.Top,
        ) {
            // Always draws six boxes. Box i is filled when the PIN has a character at index i. For
            // a four-digit PIN, boxes 0 to 3 are filled and 4 and 5 stay hollow, and characters
            // past index 5 have no box.
            for (i in 0 until 6) {
                val filled = currentPin.value.getOrNull(i) != null
                Box(
                    Modifier
                        .weight(1f)
                        .aspectRatio(1f)
                        .clip(RoundedCornerShape(10.dp))
                        .background(if (filled) Color.White.copy(alpha = 0.06f) else Color.White.copy(alpha = 0.02f))
                        .border(1.dp, if (filled) Color(0x5678A0FF.toInt()) else darkLine, RoundedCornerShape(10.dp)),
                    contentAlignment = Alignment.Center,
                ) {
                    Text(
                        text       = if (filled) "•" else "·",
                        fontSize   = 18.sp, fontWeight = FontWeight.Bold,
                        color      = if (filled) Color.White else Color.White.copy(alpha = 0.35f),
                    )
                }
            }
        }

        // Botões: "Ver PIN" (esquerda) + "Alterar PIN" (direita)
        Row(
            Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp, vertical = 14.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment     = Alignment.Top,
        ) {
            // Disabled while hasPin is false. In that case the border also fades to 40% alpha and
            // the text switches to darkMuted.
            Button(
                onClick   = { onViewPinDialogClick(showViewPinDialog) },
                modifier  = Modifier.weight(1f).height(42.dp),
                enabled   = hasPin,
                shape     = RoundedCornerShape(10.dp),
                colors    = ButtonDefaults.buttonColors(
                    containerColor         = Color.White.copy(alpha = 0.04f),
                    disabledContainerColor  = Color.White.copy(alpha = 0.01f),
                ),
                border    = BorderStroke(1.dp, if (hasPin) darkLine else darkLine.copy(alpha = 0.4f)),
                contentPadding = PaddingValues(0.dp),
            ) {
                val defaultLabel = if (hasPin) CalvenixLocaleManager.zString("sec_view_pin", "View PIN") else CalvenixLocaleManager.zString("sec_no_pin", "No PIN set")
                val translatedLabel = (if (hasPin) CalvenixLocaleManager.zString("sec_view_pin", "View PIN") else CalvenixLocaleManager.zString("sec_no_pin", "No PIN set"))

                val viewPinLabel = if (translatedLabel != "sec_view_pin" && translatedLabel != "sec_no_pin" && translatedLabel.isNotEmpty()) {
                    translatedLabel
                } else {
                    defaultLabel
                }
                Text(
                    text       = viewPinLabel,
                    fontSize   = 13.sp, fontWeight = FontWeight.SemiBold,
                    color      = if (hasPin) Color.White else darkMuted,
                )
            }
            // Always enabled. It opens the same ChangePinDialog that the switch opens, and
            // SecurityScreen tells that dialog whether a PIN already exists.
            Button(
                onClick   = { onChangePinDialogClick(showChangePinDialog) },
                modifier  = Modifier.weight(1f).height(42.dp),
                shape     = RoundedCornerShape(10.dp),
                colors    = ButtonDefaults.buttonColors(containerColor = Color.Transparent),
                contentPadding = PaddingValues(0.dp),
            ) {
                val defaultLabel = if (hasPin) CalvenixLocaleManager.zString("sec_change_pin", "Change PIN") else CalvenixLocaleManager.zString("sec_set_pin", "Set PIN")
                val translatedLabel = (if (hasPin) CalvenixLocaleManager.zString("sec_change_pin", "Change PIN") else CalvenixLocaleManager.zString("sec_set_pin", "Set PIN"))

                val changePinLabel = if (translatedLabel != "sec_change_pin" && translatedLabel != "sec_set_pin" && translatedLabel.isNotEmpty()) {
                    translatedLabel
                } else {
                    defaultLabel
                }
                Text(
                    text       = changePinLabel,
                    fontSize   = 13.sp, fontWeight = FontWeight.SemiBold,
                    color      = Color.White,
                )
            }
        }

        Text(
            text       = CalvenixLocaleManager.zString("sec_pin_note", "After app restart you'll need the full password again."),
            Modifier.padding(start = 16.dp, top = 0.dp, end = 16.dp, bottom = 14.dp),
            fontSize   = 11.5.sp, color = darkMuted, lineHeight = 15.sp,
        )
    }

    // Drawn whether or not the PIN details above are expanded, so the fingerprint row is always
    // separated from the PIN row.
    SettingsDivider()

    // ── Desbloquear com digital ──────────────────────────────────────────
    Row(
        Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp, vertical = 14.dp),
        verticalAlignment    = Alignment.CenterVertically,
    ) {
        Box(
            Modifier
                .size(34.dp)
                .clip(RoundedCornerShape(10.dp))
                .background(GreenColor.copy(alpha = 0.12f)),
            contentAlignment = Alignment.Center,
        ) {
            Icon(Icons.Default.Fingerprint, contentDescription = null, modifier = Modifier.size(17.dp), tint = GreenColor)
        }
        Spacer(Modifier.width(14.dp))
        Column(Modifier.weight(1f)) {
            Text(
                text       = CalvenixLocaleManager.zString("sec_row_fp", "Unlock with fingerprint"),
                fontSize   = 14.5.sp,
                fontWeight = FontWeight.SemiBold,
                color      = Color.White,
                lineHeight = 18.sp,
            )
            // The description switches on canUseBiometric, so on a device without usable
            // biometrics the text explains the disabled switch beside it.
            Text(
                text       = if (canUseBiometric) CalvenixLocaleManager.zString("sec_row_fp_d", "Use your fingerprint to unlock instead of typing your password.") else CalvenixLocaleManager.zString("sec_row_fp_na", "No fingerprint is set up on this device."),
                fontSize   = 12.sp,
                color      = darkMuted,
                lineHeight = 16.sp,
            )
        }
        // Keyed on the same stable holders as the PIN handler, so the lambda reads the current
        // account only when the switch is toggled.
        val fingerprintSwitchHandler = remember(account, secureStorage, isFingerprintEnabled) {
            { enabled: Boolean ->
                onFingerprintToggled(secureStorage, account, isFingerprintEnabled, enabled)
            }
        }
        // Disabled when canUseBiometric is false, so onFingerprintToggled is reached only on
        // devices where canAuthenticate returned success.
        Switch(
            checked         = isFingerprintEnabled.value,
            onCheckedChange = fingerprintSwitchHandler,
            enabled         = canUseBiometric,
            colors          = SwitchDefaults.colors(
                checkedThumbColor   = Color.White,
                checkedTrackColor   = GreenColor,
                uncheckedThumbColor = darkMuted,
                uncheckedTrackColor = Color.White.copy(alpha = 0.08f),
            ),
        )
    }

}

// Callbacks and small state helpers for the security settings: fingerprint, timeout,
// nickname, password, panic password, wipe others, PIN and the status dialog.

private fun onFingerprintToggled(
    secureStorage: SecureStorageManager,
    account: State<AccountData?>,
    isFingerprintEnabled: MutableState<Boolean>,
    checked: Boolean
) {
    // Reads the account from the State at tap time, not the value captured when the screen last
    // composed.
    val acc = accountOf(account)
    // Turning on requires an account: the active account is saved as the biometric login and the
    // switch turns on. Any other case, including turning on with no active account, deletes the
    // stored account_biometric entry and leaves the switch off.
    if (checked && acc != null) {
        secureStorage.saveBiometricAccount(acc)
        setFingerprintState(isFingerprintEnabled, true)
    } else {
        secureStorage.deleteAccountByKey("account_biometric")
        setFingerprintState(isFingerprintEnabled, false)
    }
}

/**
 * Renders a single SettingsRow whose value is the preformatted timeout text. Tapping it opens the
 * timeout dialog through openTimeoutDialog.
 */
@Composable
private fun ColumnScope.timeoutSettingRow(
    currentTimeoutText: String,
    showTimeoutDialog: MutableState<Boolean>
) {
    SettingsRow(
        icon = Icons.Default.Lock,
        iconColor = VioletColor,
        iconBg = VioletColor.copy(alpha = 0.12f),
        title = CalvenixLocaleManager.zString("sec_row_timeout", "Verify it's you"),
        description = CalvenixLocaleManager.zString("sec_row_timeout_d", "How often calvenix will ask you to verify it's you."),
        value = currentTimeoutText,
        showDivider = true,
        onClick = { openTimeoutDialog(showTimeoutDialog) }
    )
}

/**
 * The open and close helpers only flip the matching Boolean holder. SecurityScreen passes that
 * holder's value to the dialog as its visibility, so the dialog appears or hides on the next
 * recomposition.
 */
private fun openTimeoutDialog(showTimeoutDialog: MutableState<Boolean>) {
    setTimeoutDialogOpen(showTimeoutDialog, true)
}

private fun openPanicPasswordDialog(showPanicPasswordDialog: MutableState<Boolean>) {
    setPanicPasswordDialogOpen(showPanicPasswordDialog, true)
}

private fun onWipeOthersToggled(
    secureStorage: SecureStorageManager,
    isWipeOthersEnabled: MutableState<Boolean>,
    account: State<AccountData?>,
    checked: Boolean
) {
    // The holder changes before storage is written, so the switch moves immediately. With no
    // active account, the flag is stored with a null profile id.
    setWipeOthersState(isWipeOthersEnabled, checked)
    secureStorage.setWipeOthersEnabled(checked, accountOf(account)?.profileid)
}

/**
 * Getters and setters for the three status-dialog holders. The setters are internal, so other code
 * in the same module can also drive this dialog.
 */
private fun isStatusDialogVisible(showStatusDialog: MutableState<Boolean>): Boolean = showStatusDialog.value

internal fun setStatusDialogVisible(showStatusDialog: MutableState<Boolean>, visible: Boolean) {
    showStatusDialog.value = visible
}

private fun isStatusDialogSuccess(statusDialogSuccess: MutableState<Boolean>): Boolean = statusDialogSuccess.value

internal fun setStatusDialogSuccess(statusDialogSuccess: MutableState<Boolean>, success: Boolean) {
    statusDialogSuccess.value = success
}

private fun statusDialogMessageValue(statusDialogMessage: MutableState<String>): String = statusDialogMessage.value

internal fun setStatusDialogMessage(statusDialogMessage: MutableState<String>, message: String) {
    statusDialogMessage.value = message
}

private fun closeNicknameDialog(showNicknameDialog: MutableState<Boolean>) {
    setNicknameDialogOpen(showNicknameDialog, false)
}

/**
 * Only the session token decides the path. With a token, the rename runs as a coroutine on the
 * screen's scope through changeUsernameAction, which receives the username and status holders.
 * Without a token, the no-session error dialog opens at once and nothing is launched.
 */
private fun saveNickname(
    scope: CoroutineScope,
    context: Context,
    account: State<AccountData?>,
    apiClient: CalvenixApiClient,
    username: MutableState<String>,
    secureStorage: SecureStorageManager,
    statusDialogSuccess: MutableState<Boolean>,
    statusDialogMessage: MutableState<String>,
    showStatusDialog: MutableState<Boolean>,
    newName: String
) {
    val token = accountOf(account)?.tokenuuid
    if (token != null) {
        scope.launch {
            changeUsernameAction(apiClient, token, newName, context, username, account, secureStorage, statusDialogSuccess, statusDialogMessage, showStatusDialog)
        }
    } else {
        setStatusDialogSuccess(statusDialogSuccess, false)
        setStatusDialogMessage(statusDialogMessage, CalvenixLocaleManager.getZString(context, "SEC_ERR_NO_SESSION", "No active session found"))
        setStatusDialogVisible(showStatusDialog, true)
    }
}

private fun closePasswordDialog(showPasswordDialog: MutableState<Boolean>) {
    setPasswordDialogOpen(showPasswordDialog, false)
}

private fun changePassword(
    scope: CoroutineScope,
    context: Context,
    account: State<AccountData?>,
    apiClient: CalvenixApiClient,
    secureStorage: SecureStorageManager,
    statusDialogSuccess: MutableState<Boolean>,
    statusDialogMessage: MutableState<String>,
    showStatusDialog: MutableState<Boolean>,
    currentPassword: String,
    newPassword: String
) {
    // Both values come from separate reads of the same State. Only the token is checked, so the
    // profile id may still be null when it is passed on with the storage manager to
    // changePasswordAction.
    val token = accountOf(account)?.tokenuuid
    val profileId = accountOf(account)?.profileid
    if (token != null) {
        scope.launch {
            changePasswordAction(apiClient, token, currentPassword, newPassword, profileId, secureStorage, context, account, statusDialogSuccess, statusDialogMessage, showStatusDialog)
        }
    } else {
        setStatusDialogSuccess(statusDialogSuccess, false)
        setStatusDialogMessage(statusDialogMessage, CalvenixLocaleManager.getZString(context, "SEC_ERR_NO_SESSION", "No active session found"))
        setStatusDialogVisible(showStatusDialog, true)
    }
}

private fun closePanicPasswordDialog(showPanicPasswordDialog: MutableState<Boolean>) {
    setPanicPasswordDialogOpen(showPanicPasswordDialog, false)
}

/**
 * Needs both an account and its profile id. The new value is written to storage for that profile.
 * The session's active account is then replaced with a copy whose panicPasswordHash holds the
 * value passed in, and the local flag switches the row to Set.
 */
private fun onPanicPasswordSet(
    secureStorage: SecureStorageManager,
    context: Context,
    account: State<AccountData?>,
    isPanicPasswordSet: MutableState<Boolean>,
    statusDialogSuccess: MutableState<Boolean>,
    statusDialogMessage: MutableState<String>,
    showStatusDialog: MutableState<Boolean>,
    unused: String,
    newPanicPassword: String
) {
    val currentAcc = accountOf(account)
    val profileId = currentAcc?.profileid
    if (profileId != null && currentAcc != null) {
        secureStorage.updateStoredPanicPassword(profileId, newPanicPassword)
        SessionManager.setActiveAccount(currentAcc.copy(panicPasswordHash = newPanicPassword))
        setPanicPasswordSetState(isPanicPasswordSet, true)
        setStatusDialogSuccess(statusDialogSuccess, true)
        setStatusDialogMessage(statusDialogMessage, CalvenixLocaleManager.getZString(context, "status_panic_success", "Successfully Panic Password Set"))
    } else {
        setStatusDialogSuccess(statusDialogSuccess, false)
        setStatusDialogMessage(statusDialogMessage, CalvenixLocaleManager.getZString(context, "SEC_ERR_NO_SESSION", "No active session found"))
    }
    // Runs after either branch, so the status dialog opens both for success and for the no-session
    // error.
    setStatusDialogVisible(showStatusDialog, true)
}

private fun closeChangePinDialog(showChangePinDialog: MutableState<Boolean>) {
    setChangePinDialogOpen(showChangePinDialog, false)
}

private fun onPinChanged(
    context: Context,
    currentPin: MutableState<String>,
    account: State<AccountData?>,
    secureStorage: SecureStorageManager,
    isPinUnlockEnabled: MutableState<Boolean>,
    statusDialogSuccess: MutableState<Boolean>,
    statusDialogMessage: MutableState<String>,
    showStatusDialog: MutableState<Boolean>,
    newPin: String
) {
    // Must be computed before the holder is overwritten on the next line; afterwards it would see
    // the new PIN and report a change instead of a setup. For example, an empty holder followed by
    // a new PIN gives isSetup true and the set-up message.
    val isSetup = currentPinValue(currentPin).isEmpty()
    setCurrentPinValue(currentPin, newPin)
    accountOf(account)?.let { currentActiveAcc ->
        val oldPin = currentActiveAcc.profileid?.let { secureStorage.getPinForProfile(it) }
        if (oldPin != null && oldPin.isNotEmpty()) {
            // Removes the entry keyed by the old PIN before the new one is saved. A missing or
            // empty old PIN skips the delete.
            secureStorage.deleteAccountByKey("account_pin_$oldPin")
        }
        // Also removes the account_pass_ entry for this profile before saveAccount stores the
        // account under the new PIN.
        currentActiveAcc.profileid?.let { secureStorage.deleteAccountByKey("account_pass_$it") }
        secureStorage.saveAccount(newPin, currentActiveAcc)
        // Saving a PIN always turns PIN unlock on, both in storage and in the switch holder, which
        // is what makes the PIN details block visible.
        secureStorage.setPinUnlockEnabled(true, currentActiveAcc.profileid)
        setPinUnlockState(isPinUnlockEnabled, true)
    }
    // These lines run after the let block in every case, with or without an active account. The
    // message then depends only on isSetup.
    setStatusDialogSuccess(statusDialogSuccess, true)
    setStatusDialogMessage(
        statusDialogMessage,
        if (isSetup) {
            CalvenixLocaleManager.getZString(context, "status_pin_success_setup", "Successfully PIN Set")
        } else {
            CalvenixLocaleManager.getZString(context, "status_pin_success", "Successfully PIN Changed")
        }
    )
    setStatusDialogVisible(showStatusDialog, true)
}

private fun closeViewPinDialog(showViewPinDialog: MutableState<Boolean>) {
    setViewPinDialogOpen(showViewPinDialog, false)
}

private fun closeTimeoutDialog(showTimeoutDialog: MutableState<Boolean>) {
    setTimeoutDialogOpen(showTimeoutDialog, false)
}

private fun onTimeoutSaved(
    secureStorage: SecureStorageManager,
    context: Context,
    inactivityTimeout: MutableState<Int>,
    neverAskAgain: MutableState<Boolean>,
    account: State<AccountData?>,
    statusDialogSuccess: MutableState<Boolean>,
    statusDialogMessage: MutableState<String>,
    showStatusDialog: MutableState<Boolean>,
    newTimeout: Int,
    isNever: Boolean
) {
    // The holders are updated first, so the row text is reformatted on the next recomposition, and
    // both values are then stored under the profile id. For example, saving 45 with isNever false
    // shows "45 Minutes", while saving 45 with isNever true shows the never-ask-again text.
    setInactivityTimeoutState(inactivityTimeout, newTimeout)
    setNeverAskAgainState(neverAskAgain, isNever)
    secureStorage.setInactivityTimeout(newTimeout, accountOf(account)?.profileid)
    secureStorage.setNeverAskAgainEnabled(isNever, accountOf(account)?.profileid)
    setStatusDialogSuccess(statusDialogSuccess, true)
    setStatusDialogMessage(statusDialogMessage, CalvenixLocaleManager.getZString(context, "status_timeout_success", "Successfully Inactivity Settings Saved"))
    setStatusDialogVisible(showStatusDialog, true)
}

private fun closeStatusDialog(showStatusDialog: MutableState<Boolean>) {
    setStatusDialogVisible(showStatusDialog, false)
}

private fun onPinUnlockCheckedChange(
    secureStorage: SecureStorageManager,
    currentPin: MutableState<String>,
    showChangePinDialog: MutableState<Boolean>,
    isPinUnlockEnabled: MutableState<Boolean>,
    account: State<AccountData?>,
    checked: Boolean
) {
    // Turning PIN unlock on without a stored PIN opens the PIN setup dialog instead.
    if (checked && currentPin.value.length == 0) {
        // The switch holder is not touched here, so the switch stays off. onPinChanged turns it on
        // once a PIN is saved.
        showChangePinDialog.value = true
    } else {
        // Turning the switch off, or on when a PIN exists, updates the holder and stores the flag.
        // Turning it off leaves the stored PIN and currentPin unchanged, so turning it back on
        // needs no new PIN.
        isPinUnlockEnabled.value = checked
        // Read at call time, so the flag is stored for whichever account is active when the switch
        // is tapped.
        val accountValue = account.value
        secureStorage.setPinUnlockEnabled(checked, accountValue?.profileid)
    }
}

private fun onViewPinDialogClick(showViewPinDialog: MutableState<Boolean>) {
    showViewPinDialog.value = true
}

@Composable
private fun RowScope.ViewPinButtonContent(hasPin: Boolean) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Icon(
            Icons.Default.Visibility,
            null,
            Modifier.size(13.dp),
            tint = if (hasPin) Color.White else Color.White.copy(alpha = 0.2f)
        )
        Spacer(Modifier.width(6.dp))
        Text(
            CalvenixLocaleManager.zString("sec_btn_view_pin", "View PIN"),
            color = if (hasPin) Color.White else Color.White.copy(alpha = 0.2f),
            fontSize = 13.sp,
            fontWeight = FontWeight.Bold
        )
    }
}

private fun onChangePinDialogClick(showChangePinDialog: MutableState<Boolean>) {
    showChangePinDialog.value = true
}

@Composable
private fun RowScope.ChangePinButtonContent(hasPin: Boolean) {
    Box(
        Modifier
            .fillMaxSize()
            .background(Brush.linearGradient(listOf(CyanColor, BlueColor)), RoundedCornerShape(10.dp)),
        contentAlignment = Alignment.Center
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Icon(
                Icons.Default.Edit,
                null,
                Modifier.size(13.dp),
                tint = Color(0xFF05101F)
            )
            Spacer(Modifier.width(6.dp))
            Text(
                if (hasPin) {
                    CalvenixLocaleManager.zString("sec_btn_change_pin", "Change PIN")
                } else {
                    CalvenixLocaleManager.zString("sec_btn_setup_pin", "Set up PIN")
                },
                color = Color(0xFF05101F),
                fontSize = 13.sp,
                fontWeight = FontWeight.Bold
            )
        }
    }
}

/**
 * Each callback above reads the account through this helper or account.value when it runs, rather
 * than using a value captured during composition.
 */
private fun accountOf(account: State<AccountData?>): AccountData? = account.value

/**
 * Each setter writes one Compose state holder, and composables that read that holder recompose
 * after the write. None holds logic beyond the assignment.
 */
private fun setFingerprintState(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun setTimeoutDialogOpen(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun setPanicPasswordDialogOpen(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun setNicknameDialogOpen(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun setPasswordDialogOpen(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun setChangePinDialogOpen(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun setViewPinDialogOpen(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun setWipeOthersState(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun setPanicPasswordSetState(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun setPinUnlockState(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun setNeverAskAgainState(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun setInactivityTimeoutState(state: MutableState<Int>, value: Int) { state.value = value }
/**
 * Getter and setter for the PIN holder used by onPinChanged. An empty string here means no PIN,
 * matching the isNotEmpty checks in SecurityScreen.
 */
private fun currentPinValue(state: MutableState<String>): String = state.value
private fun setCurrentPinValue(state: MutableState<String>, value: String) { state.value = value }
