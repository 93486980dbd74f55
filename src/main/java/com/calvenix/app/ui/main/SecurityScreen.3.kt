package com.calvenix.app.ui.main

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Fingerprint
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.calvenix.app.ui.locales.CalvenixLocaleManager
import com.calvenix.app.ui.theme.darkLine
import com.calvenix.app.ui.theme.darkMuted
import com.calvenix.crypto.SecureStorageManager

private val CyanColor = Color(0xFF36E6E0)
private val GreenColor = Color(0xFF2EE6A6)
private val AmberColor = Color(0xFFFFCF6B)

/**
 * Adds the PIN and fingerprint rows straight into the caller's column, with no container of its
 * own. The toggles only forward to onPinUnlockToggled and onFingerprintToggled; this function
 * never writes to the state holders itself.
 */
@Composable
fun ColumnScope.SecuritySettingsSection(
    currentPin: MutableState<String>,
    isPinUnlockEnabled: MutableState<Boolean>,
    secureStorage: SecureStorageManager,
    account: State<*>,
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
            // The icon is decorative; the text beside it labels the row for accessibility.
            Icon(Icons.Default.Lock, contentDescription = null, modifier = Modifier.size(17.dp), tint = AmberColor)
        }
        Spacer(Modifier.width(14.dp))
        // weight(1f) takes the leftover width, so the switch stays against the end edge however
        // long the text is.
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
        // Keeps the same lambda across recompositions. It is rebuilt only when one of the keyed
        // holders or secureStorage is replaced.
        val pinSwitchHandler = remember(currentPin, isPinUnlockEnabled, secureStorage, account) {
            { enabled: Boolean ->
                onPinUnlockToggled(secureStorage, currentPin, showChangePinDialog, isPinUnlockEnabled, account, enabled)
            }
        }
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
        // An empty PIN counts as no PIN. This disables "View PIN" and turns the other button's
        // label into "Set PIN".
        val hasPin = currentPin.value.isNotEmpty()

        // Mostra as bolinhas (PIN preenchido normalmente, vazio se não houver)
        Row(
            Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp, vertical = 4.dp),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment     = Alignment.Top,
        ) {
            // Always draws six slots, whatever the PIN length. For a PIN of "1234", four slots are
            // filled and two are empty. Characters past the sixth are not shown.
            for (i in 0 until 6) {
                // getOrNull keeps short or empty PINs from going out of range. Only whether a
                // character exists is shown, never the character itself.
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
            // Disabled while no PIN is stored, so the view dialog is never opened for an empty
            // PIN.
            Button(
                onClick   = { openViewPinDialog(showViewPinDialog) },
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

                // Uses the looked-up text unless it equals one of the two keys or is empty; in
                // that case the label is defaultLabel.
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
            // Stays enabled even with no PIN, because the same dialog also sets the first PIN.
            Button(
                onClick   = { openChangePinDialog(showChangePinDialog) },
                modifier  = Modifier.weight(1f).height(42.dp),
                shape     = RoundedCornerShape(10.dp),
                colors    = ButtonDefaults.buttonColors(containerColor = Color.Transparent),
                contentPadding = PaddingValues(0.dp),
            ) {
                val defaultLabel = if (hasPin) CalvenixLocaleManager.zString("sec_change_pin", "Change PIN") else CalvenixLocaleManager.zString("sec_set_pin", "Set PIN")
                val translatedLabel = (if (hasPin) CalvenixLocaleManager.zString("sec_change_pin", "Change PIN") else CalvenixLocaleManager.zString("sec_set_pin", "Set PIN"))

                // Uses the looked-up text unless it equals one of the two keys or is empty; in
                // that case the label is defaultLabel.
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

        // Explains that PIN unlock does not survive an app restart.
        Text(
            text       = CalvenixLocaleManager.zString("sec_pin_note", "After app restart you'll need the full password again."),
            Modifier.padding(start = 16.dp, top = 0.dp, end = 16.dp, bottom = 14.dp),
            fontSize   = 11.5.sp, color = darkMuted, lineHeight = 15.sp,
        )
    }

    // Drawn in every state, so the fingerprint row stays separated whether or not the PIN block is
    // expanded.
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
            // The description changes to explain why the switch below is disabled when biometrics
            // are unavailable.
            Text(
                text       = if (canUseBiometric) CalvenixLocaleManager.zString("sec_row_fp_d", "Use your fingerprint to unlock instead of typing your password.") else CalvenixLocaleManager.zString("sec_row_fp_na", "No fingerprint is set up on this device."),
                fontSize   = 12.sp,
                color      = darkMuted,
                lineHeight = 16.sp,
            )
        }
        // Keyed on the holders it captures, so a replaced holder gets a fresh handler.
        val fingerprintSwitchHandler = remember(account, secureStorage, isFingerprintEnabled) {
            { enabled: Boolean ->
                onFingerprintToggled(secureStorage, account, isFingerprintEnabled, enabled)
            }
        }
        // When canUseBiometric is false, the switch cannot be toggled but still shows the stored
        // isFingerprintEnabled value.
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
