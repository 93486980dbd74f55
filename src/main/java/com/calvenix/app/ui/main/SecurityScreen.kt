package com.calvenix.app.ui.main

import androidx.biometric.BiometricManager
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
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
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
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
import com.calvenix.app.ui.theme.darkMuted
import com.calvenix.app.ui.theme.calvenixTypography
import com.calvenix.crypto.SecureStorageManager
import com.calvenix.network.CalvenixApiClient
import kotlinx.coroutines.launch

/**
 * Settings screen for the active profile. Every per-profile value is read from
 * SecureStorageManager inside remember(activeAccount), so switching account throws the local state
 * away and reads storage again for the new profile.
 */
@Composable
fun SecurityScreen(
    onBackClick: () -> Unit
) {
    // Collected as state so an account switch recomposes the screen and re-runs every remember
    // keyed on activeAccount.
    val activeAccount by SessionManager.activeAccountFlow.collectAsState()
    val context = LocalContext.current
    // Built once per composition with the first context, so the dialog callbacks below all share
    // one instance.
    val secureStorage = remember { SecureStorageManager(context) }

    // State
    var username by remember(activeAccount) { mutableStateOf(activeAccount?.username ?: "someuser") }
    var showNicknameDialog by remember { mutableStateOf(false) }
    var showPasswordDialog by remember { mutableStateOf(false) }
    var showPanicPasswordDialog by remember { mutableStateOf(false) }
    var showChangePinDialog by remember { mutableStateOf(false) }
    var showViewPinDialog by remember { mutableStateOf(false) }
    var showTimeoutDialog by remember { mutableStateOf(false) }

    var inactivityTimeout by remember(activeAccount) {
        val currentProfileId = activeAccount?.profileid
        mutableStateOf(if (currentProfileId != null) secureStorage.getInactivityTimeout(currentProfileId) else 0)
    }
    // With no profile this is false, so the timeout value decides the label.
    var neverAskAgain by remember(activeAccount) {
        val currentProfileId = activeAccount?.profileid
        mutableStateOf(if (currentProfileId != null) secureStorage.isNeverAskAgainEnabled(currentProfileId) else false)
    }

    // Observe language changes so the timeout text is rebuilt
    val currentLang by com.calvenix.app.ui.locales.CalvenixLocaleManager.currentLanguage.collectAsState()

    // Format timeout display string
    val currentTimeoutText = remember(inactivityTimeout, neverAskAgain, currentLang) {
        // Order matters: never-ask-again overrides any timeout. The sentinels -1 and 0 must be
        // tested before the numeric branches. For example, 120 shows "2 Hours", 90 shows "90
        // Minutes" and 60 shows "1 Hours". Any other negative value, such as -5, falls through to
        // "-5 Minutes".
        when {
            neverAskAgain -> CalvenixLocaleManager.getZString(context, "never_ask_again", "Never ask again")
            inactivityTimeout == -1 -> CalvenixLocaleManager.getZString(context, "timeout_unlock", "After screen lock")
            inactivityTimeout == 0 -> CalvenixLocaleManager.getZString(context, "until_close", "Until I close the app")
            inactivityTimeout > 0 && inactivityTimeout % 60 == 0 -> "${inactivityTimeout / 60} ${CalvenixLocaleManager.getZString(context, "timeout_hours", "Hours")}"
            else -> "$inactivityTimeout ${CalvenixLocaleManager.getZString(context, "minutes", "Minutes")}"
        }
    }

    // PIN and Panic states
    val hasStoredPin = remember(activeAccount) {
        // False when there is no profile, or when storage returns a null or empty PIN.
        val pid = activeAccount?.profileid
        pid != null && !secureStorage.getPinForProfile(pid).isNullOrEmpty()
    }
    // The switch only shows as on when the stored flag is set and a PIN actually exists. A
    // leftover flag with no PIN therefore renders as off. Keyed on hasStoredPin as well, so the
    // flag is rechecked whenever that result changes.
    var isPinUnlockEnabled by remember(activeAccount, hasStoredPin) {
        mutableStateOf(secureStorage.isPinUnlockEnabled(activeAccount?.profileid) && hasStoredPin)
    }
    var isWipeOthersEnabled by remember(activeAccount) {
        mutableStateOf(secureStorage.isWipeOthersEnabled(activeAccount?.profileid))
    }
    // An empty string means "no PIN". The View PIN row, the PIN switch guard and ChangePinDialog's
    // second argument all rely on that.
    var currentPin by remember(activeAccount) {
        mutableStateOf(activeAccount?.profileid?.let { secureStorage.getPinForProfile(it) } ?: "")
    }
    // Derived from the account's stored hash. After a successful save in the panic dialog it is
    // set to true locally, and nothing on this screen sets it back to false.
    var isPanicPasswordSet by remember(activeAccount) {
        mutableStateOf(!activeAccount?.panicPasswordHash.isNullOrEmpty())
    }

    // Hardware Biometric Fingerprint states
    val biometricManager = remember { BiometricManager.from(context) }
    // No key, so this is evaluated once while the screen stays composed. Enrolling or removing
    // biometrics meanwhile does not show or hide the fingerprint row. BIOMETRIC_WEAK also accepts
    // strong (class 3) sensors.
    val canUseBiometric = remember {
        biometricManager.canAuthenticate(BiometricManager.Authenticators.BIOMETRIC_WEAK) == BiometricManager.BIOMETRIC_SUCCESS
    }
    // On only when the stored biometric login belongs to this same profile. A biometric login
    // saved for another profile shows as off here.
    var isFingerprintEnabled by remember(activeAccount) {
        mutableStateOf(
            secureStorage.hasBiometricAccount() && secureStorage.loginWithBiometric()?.profileid == activeAccount?.profileid
        )
    }

    // Scroll comes before padding, so the padding belongs to the scrolled content rather than to a
    // fixed frame.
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
            // clickable comes before padding, so the touch target and ripple include the padded
            // area, not just the icon and text.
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
        val displayUsername = remember(username) {
            // Cut after 10 characters and followed by four dots. For example, "abcdefghijkl" (12
            // chars) becomes "abcdefghij....", while a name of exactly 10 characters is shown
            // unchanged. Only the display is shortened; the dialog gets the full username.
            if (username.length > 10) username.take(10) + "...." else username
        }

        // SECTION 1: Main Credentials
        SettingsSection(CalvenixLocaleManager.zString("sec_group_main", "Main credentials")) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .clickable { showNicknameDialog = true }
                    .padding(horizontal = 16.dp, vertical = 13.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(
                    text = CalvenixLocaleManager.zString("sec_row_nick", "Nickname"),
                    color = Color.White,
                    fontSize = 13.5.sp,
                    fontWeight = FontWeight.SemiBold,
                    modifier = Modifier.weight(1f)
                )
                Text(
                    text = displayUsername,
                    color = CyanColor,
                    fontSize = 13.sp,
                    fontWeight = FontWeight.Bold
                )
                Spacer(modifier = Modifier.width(8.dp))
                Icon(
                    imageVector = Icons.Default.ChevronRight,
                    contentDescription = null,
                    modifier = Modifier.size(14.dp),
                    tint = darkMuted
                )
            }
            HorizontalDivider(thickness = 1.dp, color = Color.White.copy(alpha = 0.06f))
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .clickable { showPasswordDialog = true }
                    .padding(horizontal = 16.dp, vertical = 13.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(
                    text = CalvenixLocaleManager.zString("sec_row_password", "Master password"),
                    color = Color.White,
                    fontSize = 13.5.sp,
                    fontWeight = FontWeight.SemiBold,
                    modifier = Modifier.weight(1f)
                )
                Icon(
                    imageVector = Icons.Default.ChevronRight,
                    contentDescription = null,
                    modifier = Modifier.size(14.dp),
                    tint = darkMuted
                )
            }
        }

        Spacer(modifier = Modifier.height(22.dp))

        // SECTION 2: Quick Unlock (PIN & Fingerprint)
        SettingsSection(CalvenixLocaleManager.zString("sec_group_quick", "Quick unlock")) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 16.dp, vertical = 13.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(
                    text = CalvenixLocaleManager.zString("sec_row_pin", "PIN unlock"),
                    color = Color.White,
                    fontSize = 13.5.sp,
                    fontWeight = FontWeight.SemiBold,
                    modifier = Modifier.weight(1f)
                )
                // Turning the switch on with no PIN does not change isPinUnlockEnabled. The switch
                // stays off and the PIN dialog opens instead; a successful save there turns it on.
                // With no profile, toggling does nothing.
                Switch(
                    checked = isPinUnlockEnabled,
                    onCheckedChange = { enabled ->
                        val profileId = activeAccount?.profileid
                        if (enabled && currentPin.isEmpty()) {
                            // A PIN has to exist before PIN unlock can be turned on
                            showChangePinDialog = true
                        } else if (profileId != null) {
                            // Persisted before the local state changes, so the switch reflects
                            // what was written.
                            secureStorage.setPinUnlockEnabled(profileId, enabled)
                            isPinUnlockEnabled = enabled
                        }
                    }
                )
            }
            HorizontalDivider(thickness = 1.dp, color = Color.White.copy(alpha = 0.06f))
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .clickable { showChangePinDialog = true }
                    .padding(horizontal = 16.dp, vertical = 13.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(
                    text = CalvenixLocaleManager.zString("sec_row_pin_change", "Change PIN"),
                    color = Color.White,
                    fontSize = 13.5.sp,
                    fontWeight = FontWeight.SemiBold,
                    modifier = Modifier.weight(1f)
                )
                Icon(
                    imageVector = Icons.Default.ChevronRight,
                    contentDescription = null,
                    modifier = Modifier.size(14.dp),
                    tint = darkMuted
                )
            }
            // Hidden while no PIN is stored, so the view dialog never opens on an empty value.
            if (currentPin.isNotEmpty()) {
                HorizontalDivider(thickness = 1.dp, color = Color.White.copy(alpha = 0.06f))
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clickable { showViewPinDialog = true }
                        .padding(horizontal = 16.dp, vertical = 13.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Text(
                        text = CalvenixLocaleManager.zString("sec_row_pin_view", "View PIN"),
                        color = Color.White,
                        fontSize = 13.5.sp,
                        fontWeight = FontWeight.SemiBold,
                        modifier = Modifier.weight(1f)
                    )
                    Icon(
                        imageVector = Icons.Default.ChevronRight,
                        contentDescription = null,
                        modifier = Modifier.size(14.dp),
                        tint = darkMuted
                    )
                }
            }
            if (canUseBiometric) {
                HorizontalDivider(thickness = 1.dp, color = Color.White.copy(alpha = 0.06f))
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 16.dp, vertical = 13.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Text(
                        text = CalvenixLocaleManager.zString("sec_row_fingerprint", "Fingerprint"),
                        color = Color.White,
                        fontSize = 13.5.sp,
                        fontWeight = FontWeight.SemiBold,
                        modifier = Modifier.weight(1f)
                    )
                    // The switch can only turn fingerprint off here. An attempt to turn it on
                    // changes no state, so the switch stays off.
                    Switch(
                        checked = isFingerprintEnabled,
                        onCheckedChange = { enabled ->
                            if (!enabled) {
                                // Clears the stored biometric login through the storage manager.
                                // It is called without a profile id, unlike the other settings on
                                // this screen.
                                secureStorage.clearBiometricAccount()
                                isFingerprintEnabled = false
                            }
                        }
                    )
                }
            }
        }

        Spacer(modifier = Modifier.height(22.dp))

        // SECTION 3: Quick Login
        SettingsSection(CalvenixLocaleManager.zString("sec_group_timeout", "Quick login & verify identity")) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .clickable { showTimeoutDialog = true }
                    .padding(horizontal = 16.dp, vertical = 13.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(
                    text = CalvenixLocaleManager.zString("sec_row_timeout", "Ask again after"),
                    color = Color.White,
                    fontSize = 13.5.sp,
                    fontWeight = FontWeight.SemiBold,
                    modifier = Modifier.weight(1f)
                )
                Text(
                    text = currentTimeoutText,
                    color = CyanColor,
                    fontSize = 13.sp,
                    fontWeight = FontWeight.Bold
                )
                Spacer(modifier = Modifier.width(8.dp))
                Icon(
                    imageVector = Icons.Default.ChevronRight,
                    contentDescription = null,
                    modifier = Modifier.size(14.dp),
                    tint = darkMuted
                )
            }
        }

        // SECTION 4: Panic Password
        if (com.calvenix.app.BuildConfig.IS_SITE_BUILD) {
            // This whole panic section exists only in builds where BuildConfig.IS_SITE_BUILD is
            // true. Its state and dialog are still set up in every build.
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
                // clip comes before background so the gradient follows the rounded corners. The
                // border is drawn with the same 16dp shape so its outline matches the clip.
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

                    HorizontalDivider(thickness = 1.dp, color = RedColor.copy(alpha = 0.15f))

                    // Panic password row
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .clickable { showPanicPasswordDialog = true }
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
                        Text(
                            text = if (isPanicPasswordSet) {
                                CalvenixLocaleManager.zString("sec_row_panic_val_set", "Set")
                            } else {
                                CalvenixLocaleManager.zString("sec_row_panic_val_not_set", "Not set")
                            },
                            color = if (isPanicPasswordSet) GreenColor else AmberColor,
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
                        // The state updates first, then the value is written. The profile id is
                        // passed through even when it is null, whereas the PIN switch requires
                        // one.
                        Switch(
                            checked = isWipeOthersEnabled,
                            onCheckedChange = { enabled ->
                                isWipeOthersEnabled = enabled
                                secureStorage.setWipeOthersEnabled(activeAccount?.profileid, enabled)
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

    // The scope is tied to this composition. Leaving the screen cancels any network call still in
    // flight, and its status dialog never appears.
    val scope = rememberCoroutineScope()
    // Remembered so recompositions reuse one client instead of building a new one on each pass.
    val apiClient = remember { CalvenixApiClient() }

    // Status Dialog States
    var showStatusDialog by remember { mutableStateOf(false) }
    var statusDialogSuccess by remember { mutableStateOf(true) }
    var statusDialogMessage by remember { mutableStateOf("") }

    // Dialogs
    NicknameDialog(
        showNicknameDialog,
        { showNicknameDialog = false },
        username,
        { newName ->
            val profileId = activeAccount?.profileid
            // The profile id is captured before launching, so the request and the local write both
            // target the account that was active when the user confirmed.
            scope.launch {
                // Short-circuits, so no request is sent when there is no profile. That case is
                // reported as a failure.
                val success = profileId != null && apiClient.updateNickname(profileId, newName)
                if (success && profileId != null) {
                    // The local name and the stored username change only after the server accepts
                    // the new name. On failure both stay as they were.
                    username = newName
                    secureStorage.updateUsername(profileId, newName)
                }
                statusDialogSuccess = success
                statusDialogMessage = if (success) {
                    CalvenixLocaleManager.getZString(context, "sec_status_saved", "Saved.")
                } else {
                    CalvenixLocaleManager.getZString(context, "sec_status_failed", "Something went wrong.")
                }
                showStatusDialog = true
            }
        }
    )

    PasswordDialog(
        showPasswordDialog,
        { showPasswordDialog = false },
        false,
        { currentPassword, newPassword ->
            val profileId = activeAccount?.profileid
            scope.launch {
                // The server checks the current password. The stored password is only replaced
                // after that call returns true, so a rejected change leaves local storage
                // untouched.
                val success = profileId != null && apiClient.changePassword(profileId, currentPassword, newPassword)
                if (success && profileId != null) {
                    secureStorage.updatePassword(profileId, newPassword)
                }
                statusDialogSuccess = success
                statusDialogMessage = if (success) {
                    CalvenixLocaleManager.getZString(context, "sec_status_saved", "Saved.")
                } else {
                    CalvenixLocaleManager.getZString(context, "sec_status_failed", "Something went wrong.")
                }
                showStatusDialog = true
            }
        }
    )

    // The same dialog is reused in panic mode (true). The first callback value is ignored. The
    // panic password is saved only through secureStorage, synchronously in the callback and
    // without the network or the coroutine scope.
    PasswordDialog(
        showPanicPasswordDialog,
        { showPanicPasswordDialog = false },
        true,
        { _, panicPassword ->
            val profileId = activeAccount?.profileid
            val success = profileId != null && secureStorage.setPanicPassword(profileId, panicPassword)
            if (success) {
                isPanicPasswordSet = true
            }
            statusDialogSuccess = success
            statusDialogMessage = if (success) {
                CalvenixLocaleManager.getZString(context, "sec_status_saved", "Saved.")
            } else {
                CalvenixLocaleManager.getZString(context, "sec_status_failed", "Something went wrong.")
            }
            showStatusDialog = true
        }
    )

    // The second argument tells the dialog whether a PIN already exists, based on the non-empty
    // rule above.
    ChangePinDialog(
        showChangePinDialog,
        currentPin.isNotEmpty(),
        { showChangePinDialog = false },
        { newPin ->
            val profileId = activeAccount?.profileid
            if (profileId != null) {
                // Saving a PIN also turns PIN unlock on in local state. This is the path that
                // completes the switch's "enable with no PIN" case.
                secureStorage.savePinForProfile(profileId, newPin)
                currentPin = newPin
                isPinUnlockEnabled = true
                statusDialogSuccess = true
                statusDialogMessage = CalvenixLocaleManager.getZString(context, "sec_status_saved", "Saved.")
            } else {
                statusDialogSuccess = false
                statusDialogMessage = CalvenixLocaleManager.getZString(context, "sec_status_failed", "Something went wrong.")
            }
            showStatusDialog = true
        }
    )

    // Receives the PIN string exactly as it is held in state from storage.
    ViewPinDialog(
        showViewPinDialog,
        { showViewPinDialog = false },
        currentPin
    )

    // Both values are written on every confirm. The timeout is kept while never-ask-again is on,
    // so turning never-ask-again off later brings back the saved timeout.
    TimeoutSettingDialog(
        showTimeoutDialog,
        { showTimeoutDialog = false },
        inactivityTimeout,
        neverAskAgain,
        { timeout, never ->
            val profileId = activeAccount?.profileid
            if (profileId != null) {
                // Persisted before the local state is updated. The state change re-keys
                // currentTimeoutText, which rebuilds the label.
                secureStorage.setInactivityTimeout(profileId, timeout)
                secureStorage.setNeverAskAgain(profileId, never)
                inactivityTimeout = timeout
                neverAskAgain = never
                statusDialogSuccess = true
                statusDialogMessage = CalvenixLocaleManager.getZString(context, "sec_status_saved", "Saved.")
            } else {
                statusDialogSuccess = false
                statusDialogMessage = CalvenixLocaleManager.getZString(context, "sec_status_failed", "Something went wrong.")
            }
            showStatusDialog = true
        }
    )

    // One status dialog is shared by every action above. The last action to set the success flag
    // and message decides what it shows.
    CalvenixStatusDialog(
        showStatusDialog,
        statusDialogSuccess,
        statusDialogMessage,
        { showStatusDialog = false }
    )
}

/**
 * Private to this file. The panic section uses Red, and the set/not-set label uses Green and
 * Amber.
 */
private val CyanColor = Color(0xFF36E6E0)
private val VioletColor = Color(0xFF8B6BFF)
private val BlueColor = Color(0xFF4D8BFF)
private val GreenColor = Color(0xFF2EE6A6)
private val AmberColor = Color(0xFFFFCF6B)
private val RedColor = Color(0xFFFF6B81)
