/*
 * Lists the devices signed in to the active account and lets the user sign the other ones out.
 * DevicesScreen keeps all its state as remembered values: the list, an error, a pending and an
 * in-flight revoke, and a status dialog. devicesScreenReload fills the list and the error through
 * the API client. revokeAndReport is given all of that state to carry out and report a sign-out. A
 * null list means still loading, an error text takes the list's place, and otherwise one row is
 * drawn per device. SettingsBackRow and SettingsTitle are the header pieces shared with the other
 * settings pages.
 */
package com.calvenix.app.ui.main

import android.content.Context
import androidx.compose.foundation.clickable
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
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Smartphone
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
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
import com.calvenix.app.ui.theme.darkCyan
import com.calvenix.app.ui.theme.darkGreen
import com.calvenix.app.ui.theme.darkMuted
import com.calvenix.app.ui.theme.darkRed
import com.calvenix.network.CalvenixApiClient
import com.calvenix.network.CalvenixDevice
import com.calvenix.network.getDevices
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Loads the account's devices into [devices]; a failure leaves the list empty and sets [error]. */
internal fun devicesScreenReload(
    access: String?,
    scope: CoroutineScope,
    devices: androidx.compose.runtime.MutableState<List<CalvenixDevice>?>,
    error: androidx.compose.runtime.MutableState<String?>,
    apiClient: CalvenixApiClient,
    context: Context
) {
    // With no token there is nothing to ask the server. The empty list ends the loading spinner,
    // and the error text is shown in its place.
    if (access == null) {
        devices.value = emptyList()
        error.value = CalvenixLocaleManager.getZString(context, "SEC_ERR_NO_SESSION", "No active session found")
        return
    }
    // The request runs in the caller's scope. The function returns at once, and the state changes
    // arrive when the call completes.
    scope.launch {
        // getDevices returns a Result. Success replaces the list and clears any old error. Failure
        // empties the list and shows the exception message, or a localized default when the
        // message is null.
        apiClient.getDevices(access)
            .onSuccess { devices.value = it; error.value = null }
            .onFailure {
                devices.value = emptyList()
                error.value = it.message ?: CalvenixLocaleManager.getZString(context, "dev_load_fail", "Couldn't load devices.")
            }
    }
}

/** Settings › Devices: every device signed in to this account; the others can be signed out. */
@Composable
fun DevicesScreen(onBackClick: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val apiClient = remember { CalvenixApiClient() }
    // collectAsState recomposes when the active account changes. The LaunchedEffect below is keyed
    // on that account's token.
    val account by SessionManager.activeAccountFlow.collectAsState()
    val access = account?.tokenuuid
    // null means loading, so the screen shows a spinner until the first reload sets a list.
    val devices = remember { mutableStateOf<List<CalvenixDevice>?>(null) }
    val error = remember { mutableStateOf<String?>(null) }
    // True while a sign-out request runs. It disables the Sign out buttons and makes the dialog
    // ignore outside taps and back.
    val revoking = remember { mutableStateOf(false) }
    // Holds the device whose sign-out is waiting for confirmation; any non-null value shows the
    // dialog below.
    val pendingRevoke = remember { mutableStateOf<CalvenixDevice?>(null) }
    // statusOk, statusText and showStatus feed the CalvenixStatusDialog drawn at the end, and all
    // three are handed to revokeAndReport.
    val statusOk = remember { mutableStateOf(true) }
    val statusText = remember { mutableStateOf("") }
    val showStatus = remember { mutableStateOf(false) }

    // Reloads on first composition and whenever the token changes, e.g. after switching accounts.
    // The list is not reset to null first, so the old list stays on screen until the new result
    // arrives.
    LaunchedEffect(access) { devicesScreenReload(access, scope, devices, error, apiClient, context) }

    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 20.dp, vertical = 8.dp)) {
        SettingsBackRow(onBackClick)
        SettingsTitle(CalvenixLocaleManager.zString("dev_title", "Devices"), CalvenixLocaleManager.zString("dev_sub", "Where your account is signed in."))
        // Read once into a local value so the smart cast to non-null holds in the else branch.
        val list = devices.value
        // Loading is checked before error. An error therefore shows only once a list, even an
        // empty one, has been set, and each failure path in devicesScreenReload sets both.
        when {
            list == null -> Box(Modifier.fillMaxWidth().padding(24.dp), contentAlignment = Alignment.Center) { CircularProgressIndicator(color = darkCyan) }
            error.value != null -> Text(error.value ?: "", color = darkRed, fontSize = 13.sp)
            else -> SettingsSection(CalvenixLocaleManager.zString("dev_group", "Signed-in devices")) {
                // A divider goes before every row except the first.
                list.forEachIndexed { i, dev ->
                    if (i > 0) SettingsDivider()
                    Row(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 12.dp), verticalAlignment = Alignment.CenterVertically) {
                        // The current device's icon is green and every other device's is cyan.
                        Icon(Icons.Default.Smartphone, null, Modifier.size(20.dp), tint = if (dev.isCurrent) darkGreen else darkCyan)
                        Spacer(Modifier.width(12.dp))
                        Column(Modifier.weight(1f)) {
                            // listOfNotNull drops missing fields. For example, type "Phone", os
                            // null and version "14" give "Phone · 14", and with all three null the
                            // line is empty.
                            Text(
                                listOfNotNull(dev.deviceType, dev.os, dev.osVersion).joinToString(" · "),
                                color = Color.White, fontSize = 13.5.sp, fontWeight = FontWeight.SemiBold
                            )
                            // The current device shows a fixed label instead of its country and
                            // last-active time.
                            Text(
                                if (dev.isCurrent) CalvenixLocaleManager.zString("dev_this", "This device")
                                else listOfNotNull(dev.countryIso, dev.lastActive).joinToString(" · "),
                                color = darkMuted, fontSize = 11.5.sp
                            )
                        }
                        // Only the other devices get a Sign out button, so the current device
                        // cannot be revoked from this screen.
                        if (!dev.isCurrent) {
                            // A tap only records the device; the request waits for the confirm
                            // button in the dialog below.
                            TextButton(onClick = { pendingRevoke.value = dev }, enabled = !revoking.value) {
                                Text(CalvenixLocaleManager.zString("dev_revoke", "Sign out"), color = darkRed)
                            }
                        }
                    }
                }
            }
        }
        Spacer(Modifier.height(24.dp))
    }

    // The confirm button does nothing if the token has become null. Otherwise it sets revoking
    // before launching, so both Sign out actions are disabled while the request runs. Outside taps
    // and back are ignored while revoking, but the Cancel button still clears pendingRevoke.
    pendingRevoke.value?.let { dev ->
        AlertDialog(
            onDismissRequest = { if (!revoking.value) pendingRevoke.value = null },
            title = { Text(CalvenixLocaleManager.zString("dev_revoke_t", "Sign out this device?"), color = Color.White, fontWeight = FontWeight.Bold) },
            confirmButton = {
                TextButton(enabled = !revoking.value, onClick = {
                    val token = access ?: return@TextButton
                    revoking.value = true
                    scope.launch {
                        // revokeAndReport is given the revoke state, the status fields and every
                        // input that devicesScreenReload takes.
                        revokeAndReport(apiClient, token, dev, context, revoking, pendingRevoke, statusOk, statusText,
                            access, scope, devices, error, showStatus)
                    }
                }) { Text(CalvenixLocaleManager.zString("dev_revoke", "Sign out"), color = darkRed, fontWeight = FontWeight.Bold) }
            },
            dismissButton = { TextButton(onClick = { pendingRevoke.value = null }) { Text(CalvenixLocaleManager.zString("sec_dlg_cancel", "Cancel"), color = darkMuted) } }
        )
    }
    // Composed every time; its first argument decides whether it shows, and closing it only clears
    // showStatus.
    CalvenixStatusDialog(showStatus.value, statusOk.value, statusText.value) { showStatus.value = false }
}

/** The "‹ Settings" back row on top of each settings page. */
@Composable
internal fun SettingsBackRow(onBackClick: () -> Unit) {
    // The outer row spans the full width, but the click sits on the inner row. Only the arrow, the
    // label and their padding react to taps.
    Row(Modifier.fillMaxWidth().padding(top = 10.dp, bottom = 4.dp), verticalAlignment = Alignment.CenterVertically) {
        Row(
            Modifier.clickable { onBackClick() }.padding(horizontal = 4.dp, vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Icon(Icons.AutoMirrored.Filled.ArrowBack, "Back", Modifier.size(18.dp), tint = Color.White)
            Spacer(Modifier.width(6.dp))
            Text(CalvenixLocaleManager.zString("sec_back", "Settings"), color = Color.White, fontSize = 14.sp, fontWeight = FontWeight.Bold)
        }
    }
}

@Composable
internal fun SettingsTitle(title: String, subtitle: String) {
    // The font family comes from the app typography's headlineLarge, while the size and weight are
    // set here.
    Text(title, color = Color.White, fontSize = 28.sp, fontWeight = FontWeight.Bold,
        fontFamily = com.calvenix.app.ui.theme.calvenixTypography.headlineLarge.fontFamily, modifier = Modifier.padding(top = 10.dp, bottom = 4.dp))
    Text(subtitle, color = darkMuted, fontSize = 13.5.sp, lineHeight = 19.sp, modifier = Modifier.padding(bottom = 20.dp))
}
