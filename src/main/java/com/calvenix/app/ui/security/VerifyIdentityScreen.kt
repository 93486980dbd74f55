/*
 * Draws the lock overlay that stays in front of the app until a stored PIN, the master password or
 * a fingerprint check succeeds. VerifyIdentityScreen creates the shared MutableState holders once:
 * PIN text, error, fail count, PIN mode and the chosen timeout. It hands the same holders to the
 * keypad, the hardware key listener, the biometric callback and the password field. The keypad and
 * password paths end in completePin, handleFail or doUnlock. handleFail raises the persisted fail
 * count and may leave PIN mode, while doUnlock saves the ask-again choice, sets the active
 * account, starts its connection and then calls onUnlocked.
 */
package com.calvenix.app.ui.security

import android.content.Context
import android.content.ContextWrapper
import androidx.biometric.BiometricManager
import androidx.biometric.BiometricPrompt
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.MutableTransitionState
import androidx.compose.animation.expandVertically
import androidx.compose.animation.fadeIn
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusable
import androidx.compose.foundation.gestures.detectTapGestures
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
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ExitToApp
import androidx.compose.material.icons.filled.Fingerprint
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.Schedule
import androidx.compose.material.icons.filled.Timer
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity
import com.calvenix.app.SessionManager
import com.calvenix.app.ui.components.AuraBackground
import com.calvenix.app.ui.components.DarkCalvenixTextField
import com.calvenix.app.ui.components.TextFieldState
import com.calvenix.app.ui.locales.CalvenixLocaleManager
import com.calvenix.app.ui.locales.CalvenixLocaleManager.zString
import com.calvenix.app.ui.theme.CalvenixTypography
import com.calvenix.app.ui.theme.DarkBlue
import com.calvenix.app.ui.theme.DarkCyan
import com.calvenix.app.ui.theme.DarkInk
import com.calvenix.app.ui.theme.DarkLine
import com.calvenix.app.ui.theme.DarkMuted
import com.calvenix.app.ui.theme.DarkRed
import com.calvenix.app.ui.theme.DarkBg
import com.calvenix.crypto.MessageCrypto
import com.calvenix.crypto.SecureStorageManager
import com.calvenix.shared.model.AccountData
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.launch

/** Wrong PINs (kept across restarts in the store's fail count) before the master password is asked. */
private const val MAX_PIN_FAILS = 3

// Rows of the "ask again after" dropdown; doUnlock turns the chosen index into the stored setting.
private const val OPTION_SCREEN_LOCK = 0
private const val OPTION_MINUTES = 1
private const val OPTION_HOURS = 2
private const val OPTION_UNTIL_CLOSE = 3
/**
 * Never is kept as its own flag rather than a minute count, so doUnlock stores it apart from the
 * other four choices.
 */
private const val OPTION_NEVER = 4

/**
 * Rows are listed in this order, and TimeoutSelector finds the shown row by its index with first,
 * which throws if no entry carries the selected index. Each label key goes through zString with
 * the English text as fallback, and the danger flag paints the never-ask row red.
 */
private val timeoutChoices = listOf(
    TimeoutChoice(OPTION_SCREEN_LOCK, "timeout_unlock", "After screen lock", Icons.Filled.Lock),
    TimeoutChoice(OPTION_MINUTES, "minutes", "Minutes", Icons.Filled.Timer),
    TimeoutChoice(OPTION_HOURS, "timeout_hours", "Hours", Icons.Filled.Schedule),
    TimeoutChoice(OPTION_UNTIL_CLOSE, "until_close", "Until I close the app", Icons.Filled.ExitToApp),
    TimeoutChoice(OPTION_NEVER, "never_ask_again", "Never ask again", Icons.Filled.Warning, danger = true)
)

/**
 * The lock overlay: unlock with a stored PIN (on-screen keypad or hardware keys), the master
 * password or the fingerprint, and choose when to be asked again. [MAX_PIN_FAILS] wrong PINs
 * switch to the master password.
 */
@Composable
fun VerifyIdentityScreen(onUnlocked: () -> Unit) {
    val context = LocalContext.current
    // remember keeps one SecureStorageManager for as long as the overlay stays composed, instead
    // of building one on each recomposition.
    val secureStorage = remember { SecureStorageManager(context) }
    // This scope belongs to the overlay's composition, and doUnlock launches the account
    // connection in it with NonCancellable.
    val coroutineScope = rememberCoroutineScope()

    // Every stored PIN with its account; a PIN opens the account it belongs to.
    val accountPins = remember {
        // Scans every preference key with the account_pin_ prefix and takes the rest of the key as
        // the PIN. A PIN is kept only if loginWithPin yields an account for it and that profile
        // has PIN unlock enabled. For example, the key account_pin_1234 becomes the pair (account,
        // "1234"). The list is built once, so PINs added while the overlay is up are not seen.
        secureStorage.sharedPreferences.all.keys
            .filter { it.startsWith("account_pin_") }
            .mapNotNull { key ->
                val pin = key.removePrefix("account_pin_")
                secureStorage.loginWithPin(pin)?.let { it to pin }
            }
            .filter { secureStorage.isPinUnlockEnabled(it.first.profileid) }
    }
    // Longest stored PIN length, or 6 when no lengths are stored. It sets the number of dots and
    // the length at which a non-matching entry counts as a failure. Shorter PINs still work,
    // because completePin checks for a match after every digit.
    val maxPinLength = remember { secureStorage.getStoredPinLengths().maxOrNull() ?: 6 }
    // Computed once: the fingerprint row needs an account set up for biometrics and a device that
    // reports weak biometrics usable at this moment.
    val canUseBiometric = remember {
        secureStorage.hasBiometricAccount() &&
            BiometricManager.from(context).canAuthenticate(BiometricManager.Authenticators.BIOMETRIC_WEAK) == BiometricManager.BIOMETRIC_SUCCESS
    }

    // Starts from the persisted count, so closing and reopening the app does not give back the
    // used PIN attempts.
    val failCount = remember { mutableStateOf(secureStorage.getFailCount()) }
    // PIN mode is the starting view only with at least one usable PIN and fewer than MAX_PIN_FAILS
    // failures. A stored count of 3 opens straight on the master password field.
    val isPinMode = remember { mutableStateOf(accountPins.isNotEmpty() && failCount.value < MAX_PIN_FAILS) }
    val pinText = remember { mutableStateOf("") }
    val errorMessage = remember { mutableStateOf<String?>(null) }
    // Written by the password field's focus callback and passed to PinKeyListener together with
    // isPinMode and the PIN text.
    val passwordFieldFocused = remember { mutableStateOf(false) }

    // The stored setting preselects the dropdown.
    val profileId = SessionManager.activeAccount?.profileid
    // Stored minutes: -1 means after screen lock, 0 or less means until the app closes, and
    // anything else is a count of minutes. The never flag is stored separately and takes
    // precedence in the mapping below.
    val storedTimeout = remember { secureStorage.getInactivityTimeout(profileId) }
    val selectedTimeoutOption = remember {
        mutableStateOf(
            when {
                secureStorage.isNeverAskAgainEnabled(profileId) -> OPTION_NEVER
                storedTimeout == -1 -> OPTION_SCREEN_LOCK
                storedTimeout <= 0 -> OPTION_UNTIL_CLOSE
                // Any positive multiple of 60 is shown as hours. A stored 120 reopens as Hours
                // with amount 2, while 90 reopens as Minutes with amount 90.
                storedTimeout % 60 == 0 -> OPTION_HOURS
                else -> OPTION_MINUTES
            }
        )
    }
    val timeoutValue = remember {
        mutableStateOf(
            when {
                // The amount matches the row chosen above. When there is no positive stored value,
                // the amount starts at 5.
                storedTimeout > 0 && storedTimeout % 60 == 0 -> storedTimeout / 60
                storedTimeout > 0 -> storedTimeout
                else -> 5
            }
        )
    }

    // Resolved here and passed down as plain strings. handleFail uses them as they are and looks
    // up only the too-many-PINs message itself through getZString.
    val pinErrorText = zString("[VI_ERR_PIN]", "Wrong PIN. Try again.")
    val masterPasswordErrorText = zString("[VI_ERR_PW]", "Wrong password. Try again.")

    // Built once with the same state holders as the on-screen controls, so hardware key events
    // reach the same PIN text, fail count and timeout choice.
    val keyListener = remember {
        PinKeyListener(
            maxPinLength, isPinMode, passwordFieldFocused, pinText, errorMessage, accountPins, secureStorage,
            coroutineScope, onUnlocked, selectedTimeoutOption, timeoutValue, context, pinErrorText,
            masterPasswordErrorText, failCount
        )
    }
    val focusRequester = remember { FocusRequester() }
    // Runs again whenever PIN mode changes, and on entering PIN mode gives the Box focus so
    // onKeyEvent receives hardware keys. requestFocus throws if the requester is not attached yet,
    // which the empty catch absorbs.
    LaunchedEffect(isPinMode.value) {
        if (isPinMode.value) {
            try { focusRequester.requestFocus() } catch (e: Exception) { }
        }
    }

    // BiometricPrompt needs a FragmentActivity, so this walks the ContextWrapper chain from the
    // composition's context and returns quietly if none is found. The callback receives the same
    // holders that doUnlock and handleFail use. Only weak biometrics are allowed, matching the
    // canAuthenticate check, and that is why a negative button text must be set.
    fun showBiometricPrompt() {
        val activity = generateSequence(context) { (it as? ContextWrapper)?.baseContext }
            .filterIsInstance<FragmentActivity>().firstOrNull() ?: return
        val callback = BiometricUnlockCallback(
            secureStorage, coroutineScope, onUnlocked, selectedTimeoutOption, timeoutValue, context,
            pinErrorText, masterPasswordErrorText, failCount, isPinMode, pinText, errorMessage
        )
        val promptInfo = BiometricPrompt.PromptInfo.Builder()
            .setTitle(CalvenixLocaleManager.getZString(context, "[VI_TITLE]", "Verify it's you"))
            .setNegativeButtonText(CalvenixLocaleManager.getZString(context, "cancel", "Cancel"))
            .setAllowedAuthenticators(BiometricManager.Authenticators.BIOMETRIC_WEAK)
            .build()
        BiometricPrompt(activity, ContextCompat.getMainExecutor(context), callback).authenticate(promptInfo)
    }

    // The Box holds focus and key input for the whole overlay. focusRequester sits before
    // focusable so the request targets this node, and onKeyEvent then sees key events while the
    // Box is focused.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(DarkBg)
            // Consumes taps so nothing below the overlay can be reached while locked.
            .pointerInput(Unit) { detectTapGestures { } }
            .focusRequester(focusRequester)
            .focusable()
            .onKeyEvent(keyListener),
        contentAlignment = Alignment.TopCenter
    ) {
        AuraBackground()
        // Scrolls because the keypad or password field, the fingerprint row and the open timeout
        // list can be taller than a small screen.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(start = 24.dp, end = 24.dp, top = 48.dp, bottom = 48.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.Top
        ) {
            Icon(imageVector = Icons.Filled.Lock, contentDescription = null, tint = DarkCyan, modifier = Modifier.size(44.dp))
            Spacer(modifier = Modifier.height(16.dp))
            Text(
                text = zString("[VI_TITLE]", "Verify it's you"),
                color = Color.White,
                fontSize = 27.sp,
                fontWeight = FontWeight.Bold,
                fontFamily = CalvenixTypography.headlineLarge.fontFamily
            )
            // The username is shown only when an active account is already set.
            SessionManager.activeAccount?.username?.let {
                Text(text = it, color = DarkMuted, fontSize = 14.sp, modifier = Modifier.padding(top = 4.dp))
            }
            Spacer(modifier = Modifier.height(24.dp))

            // Both branches share errorMessage. A message set by handleFail while leaving PIN mode
            // therefore stays visible on the password side.
            if (isPinMode.value) {
                // One dot per digit typed, out of the longest stored PIN.
                Row(horizontalArrangement = Arrangement.Center, modifier = Modifier.padding(bottom = 18.dp)) {
                    repeat(maxPinLength) { i ->
                        Box(
                            modifier = Modifier
                                .padding(horizontal = 7.dp)
                                .size(14.dp)
                                .clip(CircleShape)
                                .background(if (i < pinText.value.length) DarkCyan else DarkLine)
                        )
                    }
                }
                ErrorLine(errorMessage.value)
                // Twelve labels split into four rows of three. The empty label becomes a
                // transparent, disabled key that keeps 0 in the middle column.
                val keys = listOf("1", "2", "3", "4", "5", "6", "7", "8", "9", "", "0", "⌫")
                keys.chunked(3).forEach { row ->
                    Row(horizontalArrangement = Arrangement.Center) {
                        row.forEach { key ->
                            KeypadKey(key) {
                                // Backspace clears the error only when there is a digit to remove.
                                if (key == "⌫") {
                                    if (pinText.value.isNotEmpty()) { errorMessage.value = null; pinText.value = pinText.value.dropLast(1) }
                                } else if (pinText.value.length < maxPinLength) {
                                    // Digits past maxPinLength are ignored. completePin runs after
                                    // each accepted digit, so a shorter PIN unlocks as soon as it
                                    // is complete.
                                    errorMessage.value = null
                                    pinText.value += key
                                    completePin(accountPins, maxPinLength, pinText, secureStorage, coroutineScope, onUnlocked, selectedTimeoutOption, timeoutValue, context, pinErrorText, masterPasswordErrorText, failCount, isPinMode, errorMessage)
                                }
                            }
                        }
                    }
                }
                // Switching to the password leaves failCount untouched, so returning to PIN mode
                // later keeps the count.
                Text(
                    text = zString("[VI_USE_PW]", "Use master password"),
                    modifier = Modifier
                        .padding(top = 14.dp)
                        .clickable { isPinMode.value = false; errorMessage.value = null },
                    color = DarkCyan,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.SemiBold
                )
            } else {
                // Remembered inside this branch only, so the typed password is dropped when the
                // view switches to PIN mode.
                var password by remember { mutableStateOf("") }
                val submitPassword = {
                    // The master password is stored encrypted with the profile id; the active
                    // profile is tried first.
                    val candidates = secureStorage.getAllAccounts().sortedBy { if (it.profileid == profileId) 0 else 1 }
                    val account = candidates.firstOrNull {
                        // Decrypts each account's stored password with its profile id, or 0 when
                        // the id is null, and compares it with plain equality. The first match is
                        // unlocked, so a password shared by two profiles opens the active one
                        // because it is sorted first.
                        MessageCrypto.decryptPassword(it.passwordHash, it.profileid ?: 0) == password
                    }
                    if (account != null) {
                        doUnlock(secureStorage, coroutineScope, onUnlocked, selectedTimeoutOption, timeoutValue, account)
                    } else {
                        // The field is emptied before handleFail sets the password error and
                        // raises the count.
                        password = ""
                        handleFail(secureStorage, context, pinErrorText, masterPasswordErrorText, failCount, isPinMode, pinText, errorMessage)
                    }
                }
                ErrorLine(errorMessage.value)
                // Any edit clears the error, which also returns the field state from ERROR to
                // NORMAL.
                DarkCalvenixTextField(
                    value = password,
                    onValueChange = { password = it; errorMessage.value = null },
                    modifier = Modifier.padding(bottom = 18.dp),
                    label = zString("[VI_PW_LBL]", "Master password"),
                    isPassword = true,
                    imeAction = ImeAction.Done,
                    onImeAction = { if (password.isNotEmpty()) submitPassword() },
                    onFocusChanged = { passwordFieldFocused.value = it },
                    state = if (errorMessage.value != null) TextFieldState.ERROR else TextFieldState.NORMAL
                )
                // Disabled while the field is empty, like the IME action, so an empty password
                // never reaches submitPassword or counts as a failure.
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(54.dp)
                        .clip(RoundedCornerShape(16.dp))
                        .background(Brush.linearGradient(listOf(DarkCyan, DarkBlue)))
                        .clickable(enabled = password.isNotEmpty()) { submitPassword() },
                    contentAlignment = Alignment.Center
                ) {
                    Text(
                        text = zString("[VI_UNLOCK]", "Unlock"),
                        color = Color(0xFF05101F),
                        fontSize = 16.sp,
                        fontWeight = FontWeight.SemiBold
                    )
                }
                // Uses the same condition as the initial PIN mode. Once the count reaches
                // MAX_PIN_FAILS, the way back to the keypad stays hidden until an unlock resets
                // the count.
                if (accountPins.isNotEmpty() && failCount.value < MAX_PIN_FAILS) {
                    Text(
                        text = zString("[VI_USE_PIN]", "Use PIN"),
                        modifier = Modifier
                            .padding(top = 14.dp)
                            .clickable { isPinMode.value = true; errorMessage.value = null },
                        color = DarkCyan,
                        fontSize = 14.sp,
                        fontWeight = FontWeight.SemiBold
                    )
                }
            }

            // Offered in both PIN and password mode.
            if (canUseBiometric) {
                Row(
                    modifier = Modifier
                        .padding(top = 18.dp)
                        .clip(RoundedCornerShape(14.dp))
                        .border(1.dp, DarkLine, RoundedCornerShape(14.dp))
                        .clickable { showBiometricPrompt() }
                        .padding(horizontal = 16.dp, vertical = 10.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Icon(imageVector = Icons.Filled.Fingerprint, contentDescription = null, tint = DarkCyan, modifier = Modifier.size(22.dp))
                    Spacer(modifier = Modifier.width(8.dp))
                    Text(text = zString("sec_row_fingerprint", "Fingerprint"), color = DarkInk, fontSize = 14.sp)
                }
            }

            Spacer(modifier = Modifier.height(26.dp))
            // Placed outside both branches, so the choice survives switching between PIN and
            // password.
            TimeoutSelector(selectedTimeoutOption, timeoutValue)
        }
    }
}

/** "Ask again after": the chosen row and an amount for minutes or hours, stored on unlock. */
@Composable
private fun TimeoutSelector(selectedTimeoutOption: MutableState<Int>, timeoutValue: MutableState<Int>) {
    var open by remember { mutableStateOf(false) }
    // first throws if the selected index matches no choice. The initial mapping and this dropdown
    // only assign OPTION_ values.
    val selected = timeoutChoices.first { it.index == selectedTimeoutOption.value }
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(Color.White.copy(alpha = 0.03f), RoundedCornerShape(14.dp))
            .border(1.dp, DarkLine, RoundedCornerShape(14.dp))
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clickable { open = !open }
                .padding(14.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(text = zString("sec_row_timeout", "Ask again after"), color = DarkMuted, fontSize = 13.sp, modifier = Modifier.weight(1f))
            Text(text = zString(selected.labelKey, selected.labelFallback), color = if (selected.danger) DarkRed else DarkInk, fontSize = 14.sp)
            Icon(imageVector = Icons.Filled.KeyboardArrowDown, contentDescription = null, tint = DarkMuted)
        }
        // Minutes and hours share the same timeoutValue. Switching from 2 hours to Minutes
        // therefore means 2 minutes.
        if (selected.index == OPTION_MINUTES || selected.index == OPTION_HOURS) {
            Row(
                modifier = Modifier.fillMaxWidth().padding(start = 14.dp, end = 14.dp, bottom = 12.dp),
                horizontalArrangement = Arrangement.Center,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Never goes below 1, and the plus key has no upper bound.
                KeypadKey("−") { if (timeoutValue.value > 1) timeoutValue.value -= 1 }
                Text(text = timeoutValue.value.toString(), color = Color.White, fontSize = 18.sp, textAlign = TextAlign.Center, modifier = Modifier.width(48.dp))
                KeypadKey("+") { timeoutValue.value += 1 }
            }
        }
        // The list and its transition state exist only while the dropdown is open. Each opening
        // starts hidden again, and closing removes the list at once without an exit animation.
        if (open) {
            // Starts closed and is opened at once, so the list animates in.
            val transitionState = remember { MutableTransitionState(false) }
            LaunchedEffect(Unit) { expandTimeoutDropdown(transitionState) }
            AnimatedVisibility(visibleState = transitionState, enter = fadeIn() + expandVertically()) {
                Column {
                    // Choosing a row closes the list. The choice reaches storage only through
                    // doUnlock.
                    timeoutChoices.forEach { choice ->
                        Row(
                            modifier = Modifier
                                .fillMaxWidth()
                                .clickable { selectedTimeoutOption.value = choice.index; open = false }
                                .padding(horizontal = 14.dp, vertical = 11.dp),
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            // The danger colour takes precedence over the selected highlight, so
                            // Never stays red even when chosen.
                            val tint = if (choice.danger) DarkRed else if (choice.index == selectedTimeoutOption.value) DarkCyan else DarkMuted
                            Icon(imageVector = choice.icon, contentDescription = null, tint = tint, modifier = Modifier.size(18.dp))
                            Spacer(modifier = Modifier.width(10.dp))
                            Text(text = zString(choice.labelKey, choice.labelFallback), color = if (choice.danger) DarkRed else DarkInk, fontSize = 14.sp)
                        }
                    }
                }
            }
        }
    }
}

/**
 * Always takes a line of height, even with no message, so the keypad does not jump when an error
 * appears.
 */
@Composable
private fun ErrorLine(message: String?) {
    Text(
        text = message ?: "",
        color = DarkRed,
        fontSize = 13.sp,
        textAlign = TextAlign.Center,
        modifier = Modifier.fillMaxWidth().padding(bottom = 12.dp)
    )
}

/**
 * An empty label gives a transparent, unclickable key that serves as a gap. The same key also
 * draws the minus and plus buttons of the timeout amount.
 */
@Composable
private fun KeypadKey(label: String, onClick: () -> Unit) {
    Box(
        modifier = Modifier
            .padding(8.dp)
            .size(64.dp)
            .clip(CircleShape)
            .background(if (label.isEmpty()) Color.Transparent else Color.White.copy(alpha = 0.05f))
            .clickable(enabled = label.isNotEmpty(), onClick = onClick),
        contentAlignment = Alignment.Center
    ) {
        Text(text = label, color = Color.White, fontSize = 24.sp)
    }
}

/**
 * Opens the app for [account]: clears the fail count, stores the chosen "ask again after"
 * setting for its profile, makes it the active account and connects it.
 */
internal fun doUnlock(
    secureStorage: SecureStorageManager,
    coroutineScope: CoroutineScope,
    onUnlocked: () -> Unit,
    selectedTimeoutOption: MutableState<Int>,
    timeoutValue: MutableState<Int>,
    account: AccountData
) {
    // Reset first, so earlier wrong attempts do not count against the next lock.
    secureStorage.resetFailCount()
    val profileId = account.profileid
    // Never is saved only as the flag and leaves the stored minutes as they were. Any other choice
    // clears the flag and writes minutes: -1 for screen lock, the amount for minutes, the amount
    // times 60 for hours (3 hours gives 180), and 0 for until close.
    if (selectedTimeoutOption.value == OPTION_NEVER) {
        secureStorage.setNeverAskAgainEnabled(true, profileId)
    } else {
        secureStorage.setNeverAskAgainEnabled(false, profileId)
        val minutes = when (selectedTimeoutOption.value) {
            OPTION_SCREEN_LOCK -> -1
            OPTION_MINUTES -> timeoutValue.value
            OPTION_HOURS -> timeoutValue.value * 60
            else -> 0
        }
        secureStorage.setInactivityTimeout(minutes, profileId)
    }
    // The active account becomes the one that was unlocked. It may differ from the profile active
    // before, when another account's PIN or password matched.
    SessionManager.setActiveAccount(account)
    profileId?.let { secureStorage.setLastLoggedInProfileId(it) }
    // The authenticated flag is set before onUnlocked is called.
    InactivityTracker.isAuthenticated = true
    // The overlay leaves the composition on unlock, which cancels its scope: the connection is
    // not tied to it.
    coroutineScope.launch(NonCancellable) { connectAccount(account) }
    // Called last, after storage and session are updated, while the connection may still be
    // running.
    onUnlocked()
}

/**
 * Records a failed attempt: the PIN is cleared and the error shown; after [MAX_PIN_FAILS]
 * failures the screen switches to the master password.
 */
internal fun handleFail(
    secureStorage: SecureStorageManager,
    context: Context,
    pinErrorText: String,
    masterPasswordErrorText: String,
    failCount: MutableState<Int>,
    isPinMode: MutableState<Boolean>,
    pinText: MutableState<String>,
    errorMessage: MutableState<String?>
) {
    // Takes the persisted value returned by incrementFailCount instead of adding one locally, so
    // the state mirrors storage.
    failCount.value = secureStorage.incrementFailCount()
    pinText.value = ""
    // Only a PIN failure can end PIN mode; the third wrong PIN brings the count to 3 and switches
    // views. Password failures raise the same count but only show the password error.
    if (isPinMode.value && failCount.value >= MAX_PIN_FAILS) {
        isPinMode.value = false
        errorMessage.value = CalvenixLocaleManager.getZString(context, "[VI_ERR_PIN_LOCKED]", "Too many wrong PINs. Enter your master password.")
    } else {
        errorMessage.value = if (isPinMode.value) pinErrorText else masterPasswordErrorText
    }
}

/**
 * Called after each digit: a typed PIN that matches a stored one unlocks its account; at the
 * longest stored length without a match it counts as a failure.
 */
internal fun completePin(
    accountPins: List<Pair<AccountData, String>>,
    maxPinLength: Int,
    pinText: MutableState<String>,
    secureStorage: SecureStorageManager,
    coroutineScope: CoroutineScope,
    onUnlocked: () -> Unit,
    selectedTimeoutOption: MutableState<Int>,
    timeoutValue: MutableState<Int>,
    context: Context,
    pinErrorText: String,
    masterPasswordErrorText: String,
    failCount: MutableState<Int>,
    isPinMode: MutableState<Boolean>,
    errorMessage: MutableState<String?>
) {
    // Checked after every digit against all enabled PINs. With stored PINs 1234 and 654321, typing
    // 1234 unlocks at the fourth digit, while 123450 fails only at the sixth.
    val match = accountPins.firstOrNull { it.second == pinText.value }
    if (match != null) {
        // Cleared before unlocking, so no digits remain in the shared PIN state.
        pinText.value = ""
        doUnlock(secureStorage, coroutineScope, onUnlocked, selectedTimeoutOption, timeoutValue, match.first)
    } else if (pinText.value.length >= maxPinLength) {
        // A wrong entry shorter than maxPinLength is not yet a failure. Only a full-length
        // mismatch calls handleFail, which also clears the digits.
        handleFail(secureStorage, context, pinErrorText, masterPasswordErrorText, failCount, isPinMode, pinText, errorMessage)
    }
}
