/*
 * Draws a scrollable settings page of four on/off switches, each stored under a preference key
 * that ends with the current profile id, and keeps local storage, the window's secure flag and the
 * server in step with those switches. The screen composable works out the profile id from the
 * session flow, or from the last stored id when there is no account. It seeds one remembered state
 * per switch from storage. One effect keyed on all four values writes them back, applies the
 * secure flag, and from its second run on posts them with the account token. Rows and pills only
 * flip their state through callbacks, so the effect is the single place where anything is saved or
 * sent.
 */
package com.calvenix.app.ui.main

import androidx.compose.animation.core.animateDpAsState
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Description
import androidx.compose.material.icons.filled.Image
import androidx.compose.material.icons.filled.LinkOff
import androidx.compose.material.icons.filled.PhotoCamera
import androidx.compose.material.icons.filled.Shield
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.calvenix.app.SessionManager
import com.calvenix.app.security.ScreenSecurity
import com.calvenix.app.ui.locales.CalvenixLocaleManager.zString
import com.calvenix.app.ui.theme.darkInk
import com.calvenix.app.ui.theme.darkMuted
import com.calvenix.crypto.SecureStorageManager
import com.calvenix.network.CalvenixApiClient

/**
 * Calvenix "Protector" settings page:
 *   • Meta data: a 3-row card (title + description + toggle each):
 *       – protector_clear_meta_data_photos     — Clean photos
 *       – protector_clear_meta_data_documents  — Clean documents
 *       – protector_deactivate_url             — Disable links
 *   • Screen: 1-row card —
 *       – protector_screen_capture_protection  — Screen capture protection
 *
 * Toggles are stored per profile in SharedPreferences, and a single token-protected
 * call syncs all four values (skipped while no account).
 */

private val CyanColor = Color(0xFF36E6E0)
private val BlueColor = Color(0xFF4D8BFF)
private val GreenColor = Color(0xFF2EE6A6)

/**
 * Holds no navigation of its own; the back row only calls onBackClick. All persistence and sync
 * happen in the LaunchedEffect below, driven by the four state variables.
 */
@Composable
fun ProtectorScreen(onBackClick: () -> Unit) {
    val context = LocalContext.current
    // Remembered so the storage manager and API client are built once for this composition, not on
    // every recomposition.
    val secureStorage = remember { SecureStorageManager(context) }
    val apiClient = remember { CalvenixApiClient() }
    // The initial null means the first frame runs with no token and the fallback profile id, until
    // the flow emits the real account.
    val activeAccount by SessionManager.activeAccountFlow.collectAsState(initial = null)
    val token = activeAccount?.tokenuuid
    // Keyed on activeAccount so a new account gives a new id. For example, with no account and a
    // last stored id of p7, the photos switch reads protector_clear_meta_data_photos_p7.
    val profileId = remember(activeAccount) {
        activeAccount?.profileid ?: secureStorage.lastLoggedInProfileId
    }

    // Stored values default to true, except screen capture, which is opt-in and read
    // with a default of false.
    fun pref(key: String, default: Boolean = true) = secureStorage.sharedPreferences
        .getBoolean("${key}_$profileId", default)

    // Each toggle is read from storage once per profile id, so the active account's values replace
    // the fallback profile's when the flow emits. After that, the remembered state is the source of
    // truth and the effect below writes it back.
    var clearPhotos by remember(profileId) { mutableStateOf(pref("protector_clear_meta_data_photos")) }
    var clearDocs by remember(profileId) { mutableStateOf(pref("protector_clear_meta_data_documents")) }
    var disableLinks by remember(profileId) { mutableStateOf(pref("protector_deactivate_url")) }
    var screenCapture by remember(profileId) { mutableStateOf(pref("protector_screen_capture_protection", false)) }
    // Not keyed on profileId, so only the very first effect run in this composition skips the
    // sync. A later profile or token change does sync.
    var isFirstLoad by remember { mutableStateOf(true) }

    // On every change: store all four values locally and apply screen security to the host
    // Activity right away. The server sync is skipped on the first run and without a token.
    LaunchedEffect(clearPhotos, clearDocs, disableLinks, screenCapture, profileId, token) {
        // Uses the same key-plus-profile pattern that pref reads, so the next visit seeds from
        // these values. apply() updates the in-memory preferences at once and writes to disk in
        // the background.
        secureStorage.sharedPreferences.edit()
            .putBoolean("protector_clear_meta_data_photos_$profileId", clearPhotos)
            .putBoolean("protector_clear_meta_data_documents_$profileId", clearDocs)
            .putBoolean("protector_deactivate_url_$profileId", disableLinks)
            .putBoolean("protector_screen_capture_protection_$profileId", screenCapture)
            .apply()
        // Runs before the first-load check, so a stored "on" value secures the window as soon as
        // the page opens. If no Activity is found, the flag is simply not applied.
        ScreenSecurity.findActivity(context)?.let { ScreenSecurity.setSecure(it, screenCapture) }
        // The first run only echoes what was just read from storage, so posting it would resend
        // unchanged settings.
        if (isFirstLoad) {
            isFirstLoad = false
            return@LaunchedEffect
        }
        // Without a token, values stay local only. When a token arrives later, the token key
        // restarts the effect and the full set is sent then.
        val current = token ?: return@LaunchedEffect
        // All four flags go in one call. If a key changes while this call is still suspended, the
        // effect restarts, and the new run sends the latest full set.
        apiClient.updateProtectorSettings(current, clearPhotos, clearDocs, disableLinks, screenCapture)
    }

    // Padding comes after verticalScroll, so it belongs to the scrolled content and scrolls with
    // it.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 20.dp, vertical = 8.dp),
        horizontalAlignment = Alignment.Start,
        verticalArrangement = Arrangement.Top
    ) {
        // A null indication gives no ripple; a tap on either the arrow or the label calls
        // onBackClick.
        Row(
            modifier = Modifier
                .clickable(remember { MutableInteractionSource() }, null) { onBackClick() }
                .padding(top = 14.dp, bottom = 4.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start
        ) {
            Icon(
                imageVector = Icons.AutoMirrored.Filled.ArrowBack,
                contentDescription = "Back",
                modifier = Modifier.size(18.dp),
                tint = Color.White
            )
            Spacer(modifier = Modifier.width(6.dp))
            // zString takes a locale key plus an English fallback used as the displayed default.
            Text(
                text = zString("sec_back", "Settings"),
                color = Color.White,
                fontSize = 14.sp,
                fontWeight = FontWeight.Bold
            )
        }

        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = 10.dp, bottom = 4.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start
        ) {
            Icon(
                imageVector = Icons.Filled.Shield,
                contentDescription = null,
                modifier = Modifier.size(26.dp),
                tint = GreenColor
            )
            Spacer(modifier = Modifier.width(10.dp))
            // Borrows only the font family of the theme's headlineLarge style; size and weight are
            // set here.
            Text(
                text = zString("prot_title", "Protector"),
                color = Color.White,
                fontSize = 28.sp,
                fontWeight = FontWeight.Bold,
                fontFamily = com.calvenix.app.ui.theme.calvenixTypography.headlineLarge.fontFamily
            )
        }

        Text(
            text = zString("prot_sub", "Protect your personal digital footprint."),
            color = darkMuted,
            fontSize = 13.5.sp,
            lineHeight = 19.sp,
            modifier = Modifier.padding(bottom = 22.dp)
        )

        // ── Meta data ───────────────────────────────────────────────────────
        SettingsSection(zString("prot_sec_meta", "Meta data")) {
            // Assigning the state triggers recomposition and restarts the effect, which saves and
            // maybe syncs all four values.
            ProtectorToggleRow(
                icon = Icons.Filled.Image,
                accent = CyanColor,
                title = zString("prot_photos_t", "Clean photos"),
                desc = zString(
                    "prot_photos_d",
                    "Your phone embeds GPS location, capture date, device and more into every photo. calvenix strips these out before the photo is encrypted and sent."
                ),
                checked = clearPhotos,
                onToggle = { clearPhotos = it }
            )
            SettingsDivider()
            ProtectorToggleRow(
                icon = Icons.Filled.Description,
                accent = CyanColor,
                title = zString("prot_docs_t", "Clean documents"),
                desc = zString(
                    "prot_docs_d",
                    "Files like PDF, DOC and others carry hidden details — author, create and modify dates, device. calvenix clears these before the file is encrypted and sent."
                ),
                checked = clearDocs,
                onToggle = { clearDocs = it }
            )
            SettingsDivider()
            ProtectorToggleRow(
                icon = Icons.Filled.LinkOff,
                accent = CyanColor,
                title = zString("prot_links_t", "Disable links"),
                desc = zString(
                    "prot_links_d",
                    "Links inside messages stay as plain text, so a stray tap or click can't open them by accident."
                ),
                checked = disableLinks,
                onToggle = { disableLinks = it }
            )
        }

        Spacer(modifier = Modifier.height(22.dp))

        // ── Screen ──────────────────────────────────────────────────────────
        SettingsSection(zString("prot_sec_screen", "Screen")) {
            // Unlike the meta data switches, this one also changes the live window: the effect
            // calls setSecure with the new value on the same run.
            ProtectorToggleRow(
                icon = Icons.Filled.PhotoCamera,
                accent = GreenColor,
                title = zString("prot_screen_t", "Screen capture protection"),
                desc = zString(
                    "prot_screen_d",
                    "Blocks screenshots and screen recording of your chats — a safeguard if monitoring software is installed on the device."
                ),
                checked = screenCapture,
                onToggle = { screenCapture = it }
            )
        }

        Spacer(modifier = Modifier.height(28.dp))
    }
}

/** One Protector row: tinted icon badge — title + wrapping description — pill toggle. */
@Composable
private fun ProtectorToggleRow(
    icon: ImageVector,
    accent: Color,
    title: String,
    desc: String,
    checked: Boolean,
    onToggle: (Boolean) -> Unit
) {
    // The whole row is a tap target and flips the value with !checked. The pill has its own
    // clickable, which takes taps landing on it, so one tap changes the value once.
    val interactionSource = remember { MutableInteractionSource() }
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(interactionSource, null) { onToggle(!checked) }
            .padding(horizontal = 16.dp, vertical = 14.dp),
        verticalAlignment = Alignment.Top,
        horizontalArrangement = Arrangement.Start
    ) {
        // The badge background is the accent colour at 12% alpha, while the icon uses the full
        // accent.
        Box(
            modifier = Modifier
                .size(34.dp)
                .clip(RoundedCornerShape(10.dp))
                .background(accent.copy(alpha = 0.12f)),
            contentAlignment = Alignment.Center
        ) {
            Icon(
                imageVector = icon,
                contentDescription = null,
                modifier = Modifier.size(18.dp),
                tint = accent
            )
        }
        Spacer(modifier = Modifier.width(14.dp))
        // weight(1f) gives the text column all width left after the badge and pill, so long
        // descriptions wrap instead of pushing the toggle off the row.
        Column(
            modifier = Modifier.weight(1f),
            horizontalAlignment = Alignment.Start,
            verticalArrangement = Arrangement.Top
        ) {
            Text(
                text = title,
                color = darkInk,
                fontSize = 15.sp,
                fontWeight = FontWeight.SemiBold,
                lineHeight = 20.sp
            )
            Spacer(modifier = Modifier.height(3.dp))
            Text(
                text = desc,
                color = darkMuted,
                fontSize = 12.5.sp,
                lineHeight = 17.sp
            )
        }
        Spacer(modifier = Modifier.width(12.dp))
        CalvenixToggle(checked = checked, onToggle = onToggle)
    }
}

/** Cyan→blue gradient pill with a sliding white knob. */
@Composable
private fun CalvenixToggle(checked: Boolean, onToggle: (Boolean) -> Unit) {
    // The offsets keep an even 3dp margin. The track is 46dp wide and the knob 20dp, so at 3dp the
    // knob spans 3–23dp, and at 23dp it spans 23–43dp, leaving 3dp on the right. A change in
    // checked animates between the two.
    val knobX by animateDpAsState(
        targetValue = if (checked) 23.dp else 3.dp,
        label = "knob"
    )
    val interactionSource = remember { MutableInteractionSource() }
    // The 999dp corner radius is larger than half of the 26dp height, so the corners clamp to
    // fully round ends. The 26dp height around a 20dp knob, vertically centred by CenterStart,
    // leaves 3dp above and below.
    Box(
        modifier = Modifier
            .padding(top = 2.dp)
            .width(46.dp)
            .height(26.dp)
            .clip(RoundedCornerShape(999.dp))
            .then(
                if (checked) {
                    // The checked track is a cyan-to-blue gradient along the default diagonal of
                    // linearGradient.
                    Modifier.background(
                        brush = Brush.linearGradient(listOf(CyanColor, BlueColor))
                    )
                } else {
                    // The unchecked track is a flat translucent fill, so the pill reads as off
                    // without a gradient.
                    Modifier.background(Color(0x3878A0FF))
                }
            )
            .clickable(interactionSource, null) { onToggle(!checked) },
        contentAlignment = Alignment.CenterStart
    ) {
        // The knob itself is not clickable; it only follows knobX, and taps on it reach the
        // track's clickable.
        Box(
            modifier = Modifier
                .offset(x = knobX)
                .size(20.dp)
                .clip(CircleShape)
                .background(Color.White)
        )
    }
}
