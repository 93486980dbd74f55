/*
 * Builds a scrollable diagnostics page in Compose that gathers app build constants, device facts,
 * realtime connection state, the stored push preference and a session fingerprint, shows them as
 * labelled rows, and can copy the same values as plain text. AboutAppScreen computes every value
 * on composition, mostly inside remember blocks, so device, memory and storage queries run once
 * rather than on every recomposition. The same strings go both to DiagRow for display and to
 * diagnostics for the clipboard, so a row added to one side needs a matching line on the other.
 * The session token is shown and copied only as a short hash prefix from sha256Prefix.
 */
package com.calvenix.app.ui.main

import android.app.ActivityManager
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.os.Environment
import android.os.StatFs
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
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
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material.icons.filled.Done
import androidx.compose.material.icons.filled.Info
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import coil.request.ImageRequest
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.calvenix.app.BuildConfig
import com.calvenix.app.R
import com.calvenix.app.SessionManager
import com.calvenix.app.service.MqttConnectionManager
import com.calvenix.app.ui.locales.CalvenixLocaleManager
import com.calvenix.app.ui.theme.darkGlass
import com.calvenix.app.ui.theme.darkLine
import com.calvenix.app.ui.theme.darkMuted
import com.calvenix.app.ui.theme.calvenixTypography
import com.calvenix.app.update.AppUpdateGate
import com.calvenix.crypto.SecureStorageManager
import com.calvenix.shared.network.ConnectionState
import java.security.MessageDigest
import java.util.Locale
import kotlinx.coroutines.delay

/**
 * "About app" settings page: app version + build, device info,
 * realtime/MQTT service state, push delivery method, the manual update
 * card, server, session, and a one-tap button that copies all of this
 * as diagnostics text to the clipboard.
 */
@Composable
fun AboutAppScreen(
    onBackClick: () -> Unit,
) {
    val context = LocalContext.current
    val secureStorage = remember { SecureStorageManager(context) }
    // Both values are collected as Compose state, so a change of active account or realtime
    // connection state recomposes the page and refreshes the rows that depend on them.
    val activeAccount by SessionManager.activeAccountFlow.collectAsState()
    val mqttState by MqttConnectionManager.connectionState.collectAsState()
    // -1 marks "no active account"; later rows treat any id that is not above zero as absent and
    // print a dash instead.
    val profileId = activeAccount?.profileid ?: -1
    val username = activeAccount?.username ?: "—"

    // No key is given, so the Play services check runs once per time this screen enters
    // composition; any exception thrown by the check counts as unavailable.
    val gmsAvailable = remember {
        try {
            GoogleApiAvailability.getInstance()
                .isGooglePlayServicesAvailable(context) == ConnectionResult.SUCCESS
        } catch (_: Throwable) { false }
    }
    // Keyed on profileId so switching accounts re-reads that account's entry. The default depends
    // on Play services: for profile 42 with no stored entry, a device with Play services gets
    // "fcm" and one without gets "service"; a null result also becomes "service".
    val deliveryPref = remember(profileId) {
        @Suppress("DEPRECATION")
        secureStorage.sharedPreferences
            .getString("push_delivery_$profileId", if (gmsAvailable) "fcm" else "service")
            ?: "service"
    }
    // Counted once; if reading the stored accounts throws, the row reports 1 rather than failing
    // the screen.
    val accountsCount = remember {
        try { secureStorage.getAllAccounts().size } catch (_: Throwable) { 1 }
    }
    // Re-hashed only when the token changes, not on every recomposition.
    val sessionFp = remember(activeAccount?.tokenuuid) {
        sha256Prefix(activeAccount?.tokenuuid)
    }

    val versionName = BuildConfig.VERSION_NAME
    val buildNumber = BuildConfig.BUILD_NUMBER
    val versionCode = BuildConfig.VERSION_CODE
    val isSiteBuild = BuildConfig.IS_SITE_BUILD
    // The release channel comes only from the IS_SITE_BUILD build flag, not from inspecting the
    // installer.
    val channelStr = if (isSiteBuild) {
        CalvenixLocaleManager.zString("about_chan_site", "Sideload (site)")
    } else {
        CalvenixLocaleManager.zString("about_chan_play", "Google Play")
    }
    val buildType = if (BuildConfig.DEBUG) "debug" else "release"

    val dm = context.resources.displayMetrics
    // Upper-cases the first letter of the manufacturer with Locale.ROOT so the result does not
    // vary with the device language; e.g. "samsung" and model "SM-A" give "Samsung SM-A". trim
    // drops the leading space left when the manufacturer is empty.
    val deviceModel = remember {
        val m = android.os.Build.MANUFACTURER
            .let { if (it.isNotEmpty()) it.substring(0,1).uppercase(Locale.ROOT) + it.substring(1) else it }
        "$m ${android.os.Build.MODEL}".trim()
    }
    val androidVer = remember { "Android ${android.os.Build.VERSION.RELEASE} (API ${android.os.Build.VERSION.SDK_INT})" }
    val screenInfo = remember { "${dm.widthPixels} × ${dm.heightPixels} · ${dm.densityDpi} dpi" }
    // Only the first supported ABI is shown; an empty list gives a dash.
    val abi = remember { android.os.Build.SUPPORTED_ABIS.firstOrNull() ?: "—" }
    // Uses the first locale in the configuration's list, written as a BCP 47 tag.
    val localeTag = remember { context.resources.configuration.locales[0].toLanguageTag() }

    // Uses binary units: at or above one GiB it prints one decimal in GB, below that whole MB.
    // E.g. 3221225472 bytes gives "3.0 GB", 536870912 gives "512 MB". format uses the default
    // locale, so the decimal separator can be a comma.
    fun fmtSize(bytes: Long): String {
        val g = bytes.toDouble() / (1024.0 * 1024.0 * 1024.0)
        return if (g >= 1.0) "%.1f GB".format(g) else "%.0f MB".format(bytes.toDouble() / (1024.0 * 1024.0))
    }
    // A snapshot taken on first composition; free memory is not refreshed while the screen stays
    // open.
    val ramInfo = remember {
        val am = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        val mi = ActivityManager.MemoryInfo().also { am.getMemoryInfo(it) }
        "${fmtSize(mi.availMem)} free / ${fmtSize(mi.totalMem)}"
    }
    // Measures the filesystem that holds the data directory.
    val storageInfo = remember {
        val st = StatFs(Environment.getDataDirectory().path)
        "${fmtSize(st.availableBytes)} free / ${fmtSize(st.totalBytes)}"
    }

    // Any state other than the three listed, including disconnected ones, falls through to the
    // offline label.
    val realtimeLabel = when (mqttState) {
        ConnectionState.CONNECTED    -> CalvenixLocaleManager.zString("about_rt_connected", "Connected")
        ConnectionState.CONNECTING   -> CalvenixLocaleManager.zString("about_rt_connecting", "Connecting…")
        ConnectionState.ERROR        -> CalvenixLocaleManager.zString("about_rt_error", "Error")
        else                         -> CalvenixLocaleManager.zString("about_rt_offline", "Offline")
    }
    // Uses the same branches as realtimeLabel so the text and its colour always agree.
    val realtimeColor = when (mqttState) {
        ConnectionState.CONNECTED  -> GreenColor
        ConnectionState.CONNECTING -> AmberColor
        ConnectionState.ERROR      -> RedColor
        else                       -> darkMuted
    }
    // Only the exact string "fcm" selects the FCM label; "service" or any other stored value shows
    // the service label.
    val pushMethod = if (deliveryPref == "fcm") {
        CalvenixLocaleManager.zString("about_push_fcm", "Google (FCM)")
    } else {
        CalvenixLocaleManager.zString("about_push_svc", "calvenix service")
    }

    val clipboard = remember {
        context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
    }
    // Drives the copy button's confirmation look.
    var copied by remember { mutableStateOf(false) }
    // The effect restarts whenever copied changes: on true it waits 2000 ms then resets to false,
    // which restarts it again and does nothing. Tapping again while already true does not change
    // the key, so the two-second window is not extended.
    LaunchedEffect(copied) { if (copied) { delay(2000); copied = false } }
    // Shared with the back row's clickable, which passes indication = null so the tap shows no
    // ripple.
    val src = remember { MutableInteractionSource() }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 20.dp, vertical = 8.dp),
    ) {
        Row(
            modifier = Modifier
                .clickable(indication = null, interactionSource = src) { onBackClick() }
                .padding(top = 14.dp, bottom = 4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Icon(Icons.AutoMirrored.Filled.ArrowBack, "Back",
                modifier = Modifier.size(18.dp), tint = android.graphics.Color.WHITE.let { androidx.compose.ui.graphics.Color(it) })
            Spacer(Modifier.width(6.dp))
            Text(CalvenixLocaleManager.zString("sec_back", "Settings"),
                color = androidx.compose.ui.graphics.Color.White, fontSize = 14.sp, fontWeight = FontWeight.Bold)
        }
        Row(
            modifier = Modifier.fillMaxWidth().padding(top = 10.dp, bottom = 4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Icon(Icons.Default.Info, null, modifier = Modifier.size(26.dp), tint = CyanColor)
            Spacer(Modifier.width(10.dp))
            Text(
                CalvenixLocaleManager.zString("about_title", "About app"),
                color = androidx.compose.ui.graphics.Color.White,
                fontSize = 28.sp, fontWeight = FontWeight.Bold,
                fontFamily = calvenixTypography.headlineLarge.fontFamily,
            )
        }
        Text(
            CalvenixLocaleManager.zString("about_sub",
                "Version, your device, and connection — handy for support and debugging."),
            modifier = Modifier.padding(bottom = 22.dp),
            color = darkMuted, fontSize = 13.5.sp, lineHeight = 19.sp,
        )

        Column(
            modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // Coil loads the app icon from a raw resource.
            val req = ImageRequest.Builder(context).data(R.raw.calvenix_icon_512).build()
            AsyncImage(model = req, contentDescription = "calvenix", modifier = Modifier.size(96.dp))
            Spacer(Modifier.height(12.dp))
            Text(
                "v$versionName · build $buildNumber",
                color = darkMuted, fontSize = 13.sp, fontWeight = FontWeight.SemiBold,
            )
        }

        Spacer(Modifier.height(24.dp))

        AppUpdateGate.ManualUpdateCard()
        Spacer(Modifier.height(22.dp))

        SettingsSection(CalvenixLocaleManager.zString("about_sec_app", "APP")) {
            DiagRow(CalvenixLocaleManager.zString("about_app_version", "Version"), versionName)
            SettingsDivider()
            DiagRow(CalvenixLocaleManager.zString("about_app_build", "Build"), "$buildNumber (code $versionCode)")
            SettingsDivider()
            DiagRow(CalvenixLocaleManager.zString("about_app_channel", "Channel"), "$channelStr · $buildType")
            SettingsDivider()
            DiagRow(CalvenixLocaleManager.zString("about_app_pkg", "Package"), context.packageName, mono = true)
        }

        Spacer(Modifier.height(22.dp))

        SettingsSection(CalvenixLocaleManager.zString("about_sec_device", "DEVICE")) {
            DiagRow(CalvenixLocaleManager.zString("about_dev_model", "Model"), deviceModel)
            SettingsDivider()
            DiagRow(CalvenixLocaleManager.zString("about_dev_os", "System"), androidVer)
            SettingsDivider()
            DiagRow(CalvenixLocaleManager.zString("about_dev_screen", "Screen"), screenInfo)
            SettingsDivider()
            DiagRow(CalvenixLocaleManager.zString("about_dev_cpu", "CPU"), abi, mono = true)
            SettingsDivider()
            DiagRow(CalvenixLocaleManager.zString("about_dev_mem", "Memory"), ramInfo)
            SettingsDivider()
            DiagRow(CalvenixLocaleManager.zString("about_dev_store", "Storage"), storageInfo)
            SettingsDivider()
            DiagRow(CalvenixLocaleManager.zString("about_dev_locale", "Locale"), localeTag, mono = true)
        }

        Spacer(Modifier.height(22.dp))

        SettingsSection(CalvenixLocaleManager.zString("about_sec_conn", "CONNECTION & ACCOUNT")) {
            DiagRow(CalvenixLocaleManager.zString("about_conn_rt", "Realtime"), realtimeLabel, realtimeColor)
            SettingsDivider()
            DiagRow(CalvenixLocaleManager.zString("about_conn_push", "Push"),
                pushMethod + if (!gmsAvailable) " · no Play services" else "")
            SettingsDivider()
            DiagRow(CalvenixLocaleManager.zString("about_conn_server", "Server"), "api.messenger.example", mono = true)
            SettingsDivider()
            DiagRow(CalvenixLocaleManager.zString("about_conn_user", "Signed in as"), username)
            // Profile id and account count appear only in debug builds; diagnostics applies the
            // same condition so the copied text matches the screen.
            if (BuildConfig.DEBUG) {
                SettingsDivider()
                DiagRow(CalvenixLocaleManager.zString("about_conn_pid", "Profile ID"), if (profileId > 0) "$profileId" else "—", mono = true)
                SettingsDivider()
                DiagRow(CalvenixLocaleManager.zString("about_conn_accts", "Accounts on device"), "$accountsCount")
            }
            SettingsDivider()
            DiagRow(CalvenixLocaleManager.zString("about_conn_session", "Session"), sessionFp, mono = true)
        }

        Spacer(Modifier.height(22.dp))

        // Order matters here: clip comes before background so the fill takes the rounded shape,
        // and clickable comes before padding so the whole padded button area takes taps.
        val copyBtnModifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(14.dp))
            .background(if (copied) GreenColor.copy(alpha = 0.16f) else darkGlass)
            .border(1.dp, if (copied) GreenColor.copy(alpha = 0.5f) else darkLine, RoundedCornerShape(14.dp))
            .clickable {
                // The text is assembled at tap time from the values of the latest recomposition,
                // so the realtime label reflects the state shown on screen at that moment.
                val text = diagnostics(
                    versionName = versionName, buildNumber = buildNumber, versionCode = versionCode,
                    channelStr = channelStr, buildType = buildType, context = context,
                    deviceModel = deviceModel, androidVer = androidVer, screenInfo = screenInfo,
                    abi = abi, ramInfo = ramInfo, storageInfo = storageInfo, localeTag = localeTag,
                    realtimeLabel = realtimeLabel, pushMethod = pushMethod, gmsAvailable = gmsAvailable,
                    username = username, profileId = profileId, accountsCount = accountsCount,
                    sessionFp = sessionFp,
                )
                // "calvenix diagnostics" is only the clip's label. The pasted content is `text`.
                clipboard.setPrimaryClip(ClipData.newPlainText("calvenix diagnostics", text))
                // Setting the flag switches the icon, colours and text to the confirmation style
                // and starts the reset timer above.
                copied = true
            }
            .padding(vertical = 15.dp)
        Box(modifier = copyBtnModifier, contentAlignment = Alignment.Center) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Icon(
                    if (copied) Icons.Default.Done else Icons.Default.ContentCopy,
                    null, modifier = Modifier.size(18.dp),
                    tint = if (copied) GreenColor else CyanColor,
                )
                Spacer(Modifier.width(8.dp))
                Text(
                    if (copied) CalvenixLocaleManager.zString("about_copied", "Copied to clipboard")
                    else CalvenixLocaleManager.zString("about_copy", "Copy diagnostics for support"),
                    color = if (copied) GreenColor else androidx.compose.ui.graphics.Color.White,
                    fontSize = 14.sp, fontWeight = FontWeight.SemiBold,
                )
            }
        }
        Spacer(Modifier.height(28.dp))
    }
}

/**
 * The label takes one share and the value one and a half shares of the row width; the value is
 * right-aligned and both are top-aligned, so a value that wraps stays level with its label's first
 * line. mono switches the value to a monospace font.
 */
@Composable
private fun DiagRow(
    label: String, value: String,
    valueColor: androidx.compose.ui.graphics.Color = androidx.compose.ui.graphics.Color.White,
    mono: Boolean = false,
) {
    Row(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 12.dp),
        verticalAlignment = Alignment.Top,
    ) {
        Text(label, modifier = Modifier.weight(1f), color = darkMuted, fontSize = 13.sp, lineHeight = 18.sp)
        Spacer(Modifier.width(12.dp))
        Text(
            value,
            modifier = Modifier.weight(1.5f),
            color = valueColor, fontSize = 13.sp, fontWeight = FontWeight.Medium,
            fontFamily = if (mono) androidx.compose.ui.text.font.FontFamily.Monospace else null,
            textAlign = TextAlign.End, lineHeight = 18.sp,
        )
    }
}

/**
 * Writes the same data as the screen's rows as plain text with bracketed section headers and blank
 * lines between sections. Unlike the Push row, which adds a suffix only when Play services are
 * missing, the Push line always states yes or no. The debug-only lines follow the same
 * BuildConfig.DEBUG check as the screen.
 */
private fun diagnostics(
    versionName: String, buildNumber: String, versionCode: Int,
    channelStr: String, buildType: String, context: Context,
    deviceModel: String, androidVer: String, screenInfo: String,
    abi: String, ramInfo: String, storageInfo: String, localeTag: String,
    realtimeLabel: String, pushMethod: String, gmsAvailable: Boolean,
    username: String, profileId: Int, accountsCount: Int, sessionFp: String,
): String = buildString {
    appendLine("calvenix diagnostics")
    appendLine("")
    appendLine("[App]")
    appendLine("Version: $versionName (build $buildNumber, code $versionCode)")
    appendLine("Channel: $channelStr · $buildType")
    appendLine("Package: ${context.packageName}")
    appendLine("")
    appendLine("[Device]")
    appendLine("Model: $deviceModel")
    appendLine("OS: $androidVer")
    appendLine("Screen: $screenInfo")
    appendLine("CPU: $abi")
    appendLine("Memory: $ramInfo")
    appendLine("Storage: $storageInfo")
    appendLine("Locale: $localeTag")
    appendLine("")
    appendLine("[Connection & account]")
    appendLine("Realtime: $realtimeLabel")
    appendLine("Push: $pushMethod (Play services: ${if (gmsAvailable) "yes" else "no"})")
    appendLine("Server: api.messenger.example")
    appendLine("Signed in as: $username")
    if (BuildConfig.DEBUG) {
        // Uses the same "above zero" rule as the screen, so the -1 "no account" value prints as a
        // dash.
        appendLine("Profile ID: ${if (profileId > 0) profileId.toString() else "—"}")
        appendLine("Accounts on device: $accountsCount")
    }
    appendLine("Session: $sessionFp")
}

private val CyanColor   = androidx.compose.ui.graphics.Color(0xFF36E6E0)
private val VioletColor = androidx.compose.ui.graphics.Color(0xFF8B6BFF)
private val BlueColor   = androidx.compose.ui.graphics.Color(0xFF4D8BFF)
private val GreenColor  = androidx.compose.ui.graphics.Color(0xFF2EE6A6)
private val AmberColor  = androidx.compose.ui.graphics.Color(0xFFFFCF6B)
private val RedColor    = androidx.compose.ui.graphics.Color(0xFFFF6B81)

/**
 * Null or blank input gives a dash. Otherwise the input is UTF-8 encoded, hashed with SHA-256, and
 * each byte is written as two lowercase hex digits, so the default 12 characters cover the first 6
 * of the 32 digest bytes. Any exception from the digest also gives a dash, so the Session row
 * never fails.
 */
private fun sha256Prefix(input: String?, chars: Int = 12): String {
    if (input.isNullOrBlank()) return "—"
    return try {
        val bytes = MessageDigest.getInstance("SHA-256").digest(input.toByteArray())
        bytes.joinToString(separator = "") { "%02x".format(it) }.take(chars)
    } catch (_: Exception) { "—" }
}
