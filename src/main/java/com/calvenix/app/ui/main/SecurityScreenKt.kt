package com.calvenix.app.ui.main

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.calvenix.app.ui.locales.CalvenixLocaleManager
import com.calvenix.crypto.SecureStorageManager
import com.calvenix.shared.model.AccountData

private val CyanColor = Color(0xFF36E6E0)
private val BlueColor = Color(0xFF4D8BFF)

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
        // The switch state is left unchanged here, so it stays off while the setup dialog is
        // shown.
        showChangePinDialog.value = true
    } else {
        // Turning the switch off is always stored, even when no PIN is set; turning it on is
        // stored only when a PIN already exists.
        isPinUnlockEnabled.value = checked
        val accountValue = account.value
        // The profile id is null when no account is loaded, and that null is passed on as is.
        secureStorage.setPinUnlockEnabled(checked, accountValue?.profileid)
    }
}

/**
 * Opens the dialog without checking whether a PIN exists.
 */
private fun onViewPinDialogClick(showViewPinDialog: MutableState<Boolean>) {
    showViewPinDialog.value = true
}

@Composable
private fun RowScope.ViewPinButtonContent(hasPin: Boolean) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        // Without a PIN, the icon and label are dimmed to 20% alpha; this changes only how the
        // button looks.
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
    // The default linearGradient runs diagonally from the top-left corner to the bottom-right
    // corner.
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
