package com.calvenix.app.ui.main

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.Person
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.Color
import com.calvenix.app.ui.locales.CalvenixLocaleManager

// Nickname and master-password rows; tapping a row opens its dialog.
@Composable
internal fun ColumnScope.NicknameAndPasswordRows(
    displayUsername: String,
    showNicknameDialog: MutableState<Boolean>,
    showPasswordDialog: MutableState<Boolean>,
) {
    // Each row only sets its dialog flag to true; the flag is never reset here, so whoever owns
    // the state must reset it.
    SettingsRow(
        icon = Icons.Filled.Person,
        iconBackground = CyanColor,
        iconTint = CyanColor.copy(alpha = 0.1f),
        title = CalvenixLocaleManager.zString("sec_row_nick", "Nickname"),
        subtitle = CalvenixLocaleManager.zString("sec_row_nick_d", "You sign in with this. Must be unique."),
        value = displayUsername,
        onClick = { showNicknameDialog.value = true },
    )
    SettingsDivider()
    // The value is a fixed run of eight dots, so this row never reads or reveals the stored
    // password, and its length says nothing about the real one.
    SettingsRow(
        icon = Icons.Filled.Lock,
        iconBackground = VioletColor,
        iconTint = VioletColor.copy(alpha = 0.12f),
        title = CalvenixLocaleManager.zString("sec_row_pwd", "Master password"),
        subtitle = CalvenixLocaleManager.zString("sec_row_pwd_d", "Used to sign in. Can't be recovered."),
        value = "••••••••",
        onClick = { showPasswordDialog.value = true },
    )
}

/**
 * Each row uses one of these colors at full opacity and again at low alpha.
 */
private val CyanColor = Color(0xFF36E6E0)
private val VioletColor = Color(0xFF8B6BFF)
