/*
 * Compose dialogs for the security settings: changing the nickname, the master or panic password,
 * the PIN and the verification timeout, plus views for the stored PIN and for the result of an
 * action. The editing dialogs render through SecurityDialog, which adds Save and Cancel and
 * enables Save only while the entered values pass that dialog's check. Every public dialog returns
 * early when show is false, so its draft state leaves the composition and the next opening starts
 * fresh or from the values passed in. On Save, each dialog calls onDismiss before onConfirm.
 */
package com.calvenix.app.ui.main

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Checkbox
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.calvenix.app.ui.locales.CalvenixLocaleManager
import com.calvenix.app.ui.theme.darkCyan
import com.calvenix.app.ui.theme.darkGreen
import com.calvenix.app.ui.theme.darkMuted
import com.calvenix.app.ui.theme.darkRed

// The dialogs of the security settings. Each one is shown while its flag is true and reports
// the entered values through onConfirm; the caller closes it.

@Composable
private fun SecurityDialog(
    title: String,
    confirmEnabled: Boolean,
    onDismiss: () -> Unit,
    onConfirm: () -> Unit,
    content: @Composable () -> Unit
) {
    // Save is disabled and greyed while confirmEnabled is false, so onConfirm cannot fire from it.
    // Tapping outside, Back and Cancel all go to onDismiss.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(onClick = onConfirm, enabled = confirmEnabled) {
                Text(CalvenixLocaleManager.zString("sec_dlg_save", "Save"), color = if (confirmEnabled) darkCyan else darkMuted, fontWeight = FontWeight.Bold)
            }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text(CalvenixLocaleManager.zString("sec_dlg_cancel", "Cancel"), color = darkMuted) } },
        title = { Text(title, color = Color.White, fontWeight = FontWeight.SemiBold) },
        text = { Column(verticalArrangement = Arrangement.spacedBy(10.dp)) { content() } }
    )
}

/**
 * A single-line field that masks its text. The keyboard type defaults to Password and can be
 * switched, as the PIN dialog does for digits.
 */
@Composable
private fun SecretField(value: String, label: String, keyboard: KeyboardType = KeyboardType.Password, onChange: (String) -> Unit) {
    OutlinedTextField(
        value = value,
        onValueChange = onChange,
        label = { Text(label) },
        singleLine = true,
        visualTransformation = PasswordVisualTransformation(),
        keyboardOptions = KeyboardOptions(keyboardType = keyboard),
        modifier = Modifier.fillMaxWidth()
    )
}

/** Asks for a new nickname, starting from the current one. */
@Composable
fun NicknameDialog(show: Boolean, onDismiss: () -> Unit, currentName: String, onConfirm: (String) -> Unit) {
    if (!show) return
    // Keyed on currentName, so a new name from the caller replaces the draft.
    var name by remember(currentName) { mutableStateOf(currentName) }
    // Save needs a non-blank name that still differs after trimming: with current "Ann", typing "
    // Ann " keeps Save disabled. onConfirm receives the trimmed value.
    SecurityDialog(
        CalvenixLocaleManager.zString("sec_dlg_nick_t", "Change nickname"),
        name.isNotBlank() && name.trim() != currentName,
        onDismiss,
        { onDismiss(); onConfirm(name.trim()) }
    ) {
        OutlinedTextField(
            value = name,
            onValueChange = { name = it },
            label = { Text(CalvenixLocaleManager.zString("sec_row_nick", "Nickname")) },
            singleLine = true,
            modifier = Modifier.fillMaxWidth()
        )
    }
}

/**
 * Asks for the current and a new password (typed twice). In panic mode there is no current
 * password, and the first value handed to onConfirm is empty.
 */
@Composable
fun PasswordDialog(show: Boolean, onDismiss: () -> Unit, isPanic: Boolean, onConfirm: (String, String) -> Unit) {
    if (!show) return
    var current by remember { mutableStateOf("") }
    var newPassword by remember { mutableStateOf("") }
    var repeat by remember { mutableStateOf("") }
    // Save needs a current password unless in panic mode, plus a non-empty new one and an exact
    // match: new "abc" with repeat "ab" stays disabled.
    val valid = (isPanic || current.isNotEmpty()) && newPassword.isNotEmpty() && newPassword == repeat
    SecurityDialog(
        if (isPanic) CalvenixLocaleManager.zString("sec_row_panic_set", "Set panic password")
        else CalvenixLocaleManager.zString("sec_dlg_pwd_t", "Change master password"),
        valid,
        onDismiss,
        { onDismiss(); onConfirm(if (isPanic) "" else current, newPassword) }
    ) {
        // In panic mode the current-password field is not shown, so current stays empty.
        if (!isPanic) SecretField(current, CalvenixLocaleManager.zString("sec_dlg_pwd_current", "Current password")) { current = it }
        SecretField(newPassword, CalvenixLocaleManager.zString("sec_dlg_pwd_new", "New password")) { newPassword = it }
        SecretField(repeat, CalvenixLocaleManager.zString("sec_dlg_pwd_repeat", "Repeat new password")) { repeat = it }
        // The mismatch hint waits until something is typed in the repeat field, so it does not
        // show on an empty form.
        if (repeat.isNotEmpty() && repeat != newPassword) {
            Text(CalvenixLocaleManager.zString("sec_dlg_pwd_mismatch", "The passwords don't match."), color = darkRed, fontSize = 12.sp)
        }
    }
}

/** Sets a first PIN or replaces the stored one: six digits, typed twice. */
@Composable
fun ChangePinDialog(show: Boolean, hasExistingPin: Boolean, onDismiss: () -> Unit, onConfirm: (String) -> Unit) {
    if (!show) return
    var pin by remember { mutableStateOf("") }
    var repeat by remember { mutableStateOf("") }
    // Keeps digits only and cuts the result to six: pasting "12a34567" becomes "123456". Both
    // fields go through it, so a non-digit never reaches the state.
    val digits: (String) -> String = { it.filter(Char::isDigit).take(6) }
    // Save needs exactly six digits in both fields, equal to each other.
    SecurityDialog(
        if (hasExistingPin) CalvenixLocaleManager.zString("sec_btn_change_pin", "Change PIN")
        else CalvenixLocaleManager.zString("sec_btn_setup_pin", "Set up PIN"),
        pin.length == 6 && pin == repeat,
        onDismiss,
        { onDismiss(); onConfirm(pin) }
    ) {
        SecretField(pin, CalvenixLocaleManager.zString("sec_dlg_pin_new", "New PIN (6 digits)"), KeyboardType.NumberPassword) { pin = digits(it) }
        SecretField(repeat, CalvenixLocaleManager.zString("sec_dlg_pin_repeat", "Repeat PIN"), KeyboardType.NumberPassword) { repeat = digits(it) }
    }
}

/** Shows the stored PIN. */
@Composable
fun ViewPinDialog(show: Boolean, onDismiss: () -> Unit, pin: String) {
    if (!show) return
    // Has only a Close button; the PIN is printed in large, spaced-out text.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TextButton(onClick = onDismiss) { Text(CalvenixLocaleManager.zString("sec_dlg_close", "Close"), color = darkCyan) } },
        title = { Text(CalvenixLocaleManager.zString("sec_view_pin", "View PIN"), color = Color.White, fontWeight = FontWeight.SemiBold) },
        text = { Text(pin, color = Color.White, fontSize = 28.sp, fontWeight = FontWeight.Bold, letterSpacing = 6.sp) }
    )
}

/** Values as the storage keeps them: -1 after screen lock, 0 until the app closes, else minutes. */
private val TIMEOUT_OPTIONS = listOf(-1, 0, 1, 5, 15, 30, 60)

/** Chooses how long the app waits before asking again, or never asking again. */
@Composable
fun TimeoutSettingDialog(show: Boolean, onDismiss: () -> Unit, timeout: Int, neverAskAgain: Boolean, onConfirm: (Int, Boolean) -> Unit) {
    if (!show) return
    // Keyed on the incoming values, so the draft resets when the caller's setting changes. A
    // stored value missing from TIMEOUT_OPTIONS leaves no radio button selected but is returned
    // unchanged if the user saves.
    var selected by remember(timeout) { mutableIntStateOf(timeout) }
    var never by remember(neverAskAgain) { mutableStateOf(neverAskAgain) }
    // Save is always enabled; with never ask again ticked, the selected timeout is still sent
    // along with the flag.
    SecurityDialog(
        CalvenixLocaleManager.zString("sec_row_timeout", "Verify it's you"),
        true,
        onDismiss,
        { onDismiss(); onConfirm(selected, never) }
    ) {
        // The -1 and 0 branches must come first, because 0 % 60 is 0 and would otherwise read as
        // "0 Hours". Multiples of 60 are shown in hours, so 60 reads "1 Hours" and 30 reads "30
        // Minutes".
        TIMEOUT_OPTIONS.forEach { option ->
            val label = when (option) {
                -1 -> CalvenixLocaleManager.zString("timeout_unlock", "After screen lock")
                0 -> CalvenixLocaleManager.zString("until_close", "Until I close the app")
                else -> if (option % 60 == 0) "${option / 60} ${CalvenixLocaleManager.zString("timeout_hours", "Hours")}"
                else "$option ${CalvenixLocaleManager.zString("minutes", "Minutes")}"
            }
            // While never ask again is ticked, both the row and its radio button ignore taps and
            // the label greys out.
            Row(
                Modifier.fillMaxWidth().clickable(enabled = !never) { selected = option },
                verticalAlignment = Alignment.CenterVertically
            ) {
                RadioButton(selected = selected == option, onClick = { selected = option }, enabled = !never)
                Text(label, color = if (never) darkMuted else Color.White, fontSize = 14.sp)
            }
        }
        // The whole row toggles the flag, and the checkbox sets it directly; both stay active
        // whatever the flag is.
        Row(Modifier.fillMaxWidth().clickable { never = !never }.padding(top = 4.dp), verticalAlignment = Alignment.CenterVertically) {
            Checkbox(checked = never, onCheckedChange = { never = it })
            Text(CalvenixLocaleManager.zString("never_ask_again", "Never ask again"), color = Color.White, fontSize = 14.sp)
        }
    }
}

/** Reports the outcome of a security action. */
@Composable
fun CalvenixStatusDialog(show: Boolean, success: Boolean, message: String, onDismiss: () -> Unit) {
    if (!show) return
    // The title word and colour follow success. OK, Back and tapping outside all call onDismiss.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TextButton(onClick = onDismiss) { Text("OK", color = darkCyan, fontWeight = FontWeight.Bold) } },
        title = {
            Text(
                if (success) CalvenixLocaleManager.zString("status_success", "Success") else CalvenixLocaleManager.zString("status_error", "Error"),
                color = if (success) darkGreen else darkRed,
                fontWeight = FontWeight.Bold
            )
        },
        text = { Text(message, color = Color.White) }
    )
}
