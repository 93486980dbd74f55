/*
 * Builds the permissions page, plus a badge count of permissions still pending. PermissionsScreen
 * reads each permission's state during composition and passes the flags to PermissionBanner and to
 * one PermissionCard per permission. Taps go either to a shared RequestMultiplePermissions
 * launcher or to a system settings page. Both the launcher callback and a lifecycle observer bump
 * one shared counter, and reading that counter makes the checks run again. pendingPermissionCount
 * applies the same counting rule outside composition, and both it and the screen ask
 * usesCalvenixPushService whether battery optimisation should count.
 */
package com.calvenix.app.ui.main

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.PowerManager
import android.provider.Settings
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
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
import androidx.compose.material.icons.filled.BatteryStd
import androidx.compose.material.icons.filled.Bluetooth
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.LocationOn
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material.icons.filled.Notifications
import androidx.compose.material.icons.filled.PhotoCamera
import androidx.compose.material.icons.filled.Schedule
import androidx.compose.material.icons.filled.SystemUpdate
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.calvenix.app.BuildConfig
import com.calvenix.app.SessionManager
import com.calvenix.app.ui.theme.darkGlass
import com.calvenix.app.ui.theme.darkLine
import com.calvenix.app.ui.theme.darkMuted
import com.calvenix.app.ui.theme.calvenixTypography
import com.calvenix.crypto.SecureStorageManager

// Permissions manager. Each permission is a card with a status badge, a plain-language
// "what it's for" line, and a one-tap grant action. Android permissions can't be granted
// in-app; a tap either opens the system prompt or jumps to the right system settings page.
// The screen re-checks every permission on resume so the status flips to “Granted” the
// moment the user comes back (or taps "Allow" in a system dialog) with no manual refresh.

private val CyanColor = Color(0xFF36E6E0)
/**
 * Accent palette. Cards and the banner use these colours at low alpha for fills and borders.
 * GreenColor also marks the granted state, RedColor the Required badge and AmberColor the
 * Recommended badge and the pending banner.
 */
private val BlueColor = Color(0xFF4D8BFF)
private val GreenColor = Color(0xFF2EE6A6)
private val AmberColor = Color(0xFFFFCF6B)
private val RedColor = Color(0xFFFF6B81)

/** True when calvenix should run its own push listener — either chosen explicitly or forced because device has no GMS. */
private fun usesCalvenixPushService(context: Context): Boolean {
    // Stays false if the availability check throws, so a failing check behaves like a device
    // without GMS and defaults to the calvenix service.
    var hasGms = false
    // Only ConnectionResult.SUCCESS counts as GMS. Any other result code, such as missing,
    // disabled or update required, leaves hasGms false.
    runCatching {
        hasGms = GoogleApiAvailability.getInstance()
            .isGooglePlayServicesAvailable(context) == ConnectionResult.SUCCESS
    }
    // With no active account the key falls back to profile id 0, so the lookup reads
    // "push_delivery_0".
    val pid = SessionManager.activeAccount?.profileid ?: 0
    // Without a stored value, GMS devices default to Google delivery and all others to the calvenix
    // service.
    val defaultMode = if (hasGms) "fcm" else "service"
    // A failing preferences read falls back to the default, and so does a null stored string
    // (through the elvis).
    var mode = runCatching {
        SecureStorageManager(context).getSharedPreferences()
            .getString("push_delivery_$pid", defaultMode) ?: defaultMode
    }.getOrDefault(defaultMode)
    // A stored "fcm" choice can't be used without GMS, so it is coerced to the service. For
    // example, with no GMS and "fcm" stored, the function returns true.
    if (!hasGms && mode == "fcm") mode = "service"
    // Any value other than "service" yields false. That includes "fcm" on a GMS device and any
    // unrecognised stored string.
    return mode == "service"
}

/**
 * How many core permissions still need action (granted=false). Mirrors the same
 * per-permission checks the screen exposes. Crash-safe: any SDK quirk returns 0
 * instead of throwing.
 */
fun pendingPermissionCount(context: Context): Int = runCatching {
    val sdk = Build.VERSION.SDK_INT
    // The count covers only the microphone, notifications (API 33 and up), the camera and,
    // conditionally, battery. Bluetooth and location never add to it, which matches the screen's
    // own pendingCount.
    var n = 0
    if (!pendingOk(context, Manifest.permission.RECORD_AUDIO)) n++
    if (sdk >= Build.VERSION_CODES.TIRAMISU && !pendingOk(context, Manifest.permission.POST_NOTIFICATIONS)) n++
    if (!pendingOk(context, Manifest.permission.CAMERA)) n++
    // Battery optimisation only matters (and only inflates the badge) when calvenix uses
    // its own background service for push. With Google delivery it's irrelevant, so we
    // never count it as pending in that case.
    if (usesCalvenixPushService(context)) {
        // Starts as satisfied, so a missing PowerManager or a throwing call never counts battery
        // as pending.
        var batteryOk = true
        runCatching {
            val pm = context.getSystemService(Context.POWER_SERVICE) as? PowerManager
            if (pm != null) batteryOk = pm.isIgnoringBatteryOptimizations(context.packageName)
        }
        if (!batteryOk) n++
    }
    // Example on API 34 in service mode: microphone denied, camera granted, notifications denied
    // and battery still optimised gives n = 3.
    n
}.getOrDefault(0)

/**
 * A failing check counts as granted here, so the badge leans toward not nagging. isGranted below
 * does the opposite, so the card still offers a grant action.
 */
private fun pendingOk(context: Context, perm: String): Boolean = runCatching {
    ContextCompat.checkSelfPermission(context, perm) == PackageManager.PERMISSION_GRANTED
}.getOrDefault(true)

/**
 * Selects the badge text and colour and the button style in PermissionCard. REQUIRED and
 * RECOMMENDED share the gradient "Grant access" button. OPTIONAL gets the muted "Allow" button.
 */
private enum class PermLevel { REQUIRED, RECOMMENDED, OPTIONAL }

/**
 * Treats a thrown exception as not granted, so the card stays actionable rather than falsely
 * showing Granted.
 */
private fun isGranted(context: Context, permission: String): Boolean = runCatching {
    ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED
}.getOrDefault(false)

/**
 * The package: URI points the settings page at this app. FLAG_ACTIVITY_NEW_TASK is needed because
 * the context may not be an Activity. Any exception, such as no activity handling the action, is
 * swallowed, so the tap simply does nothing.
 */
private fun openSettings(context: Context, action: String) {
    try {
        context.startActivity(
            Intent(action, Uri.parse("package:${context.packageName}")).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        )
    } catch (e: Exception) {
    }
}

/**
 * Any exception from launch is swallowed, so a failed request leaves the card unchanged instead of
 * crashing.
 */
private fun safeLaunch(launcher: ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>, perms: Array<String>) {
    runCatching { launcher.launch(perms) }
}

/**
 * The only state held is refreshKey. Every permission flag is recomputed from the system on each
 * recomposition rather than stored, so the cards show whatever checkSelfPermission reports at that
 * moment.
 */
@Composable
fun PermissionsScreen(onBackClick: () -> Unit) {
    val context = LocalContext.current
    // Looked up once and remembered. If the service is unavailable, batteryOk below falls back to
    // true and the battery row never counts as pending.
    val powerManager = remember { context.getSystemService(Context.POWER_SERVICE) as? PowerManager }
    // Bumped on resume so every permission is re-read after the user returns from a
    // system dialog or a system-settings page → the rows flip without a manual refresh.
    var refreshKey by remember { mutableIntStateOf(0) }
    val lifecycleOwner = LocalLifecycleOwner.current
    // Keyed on the lifecycle owner, so the effect is torn down and the observer registered again
    // if the owner changes.
    DisposableEffect(lifecycleOwner) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) refreshKey++
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        // A DisposableEffect block must end with a DisposableEffectResult. This object is what
        // runs when the effect leaves composition or its key changes.
        BatteryObserverDisposable(lifecycleOwner, observer)
    }
    // The result map is ignored. Bumping refreshKey makes the screen query every permission again,
    // which also picks up partial outcomes of a multi-permission request.
    val launcher = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) {
        refreshKey++
    }

    // Reading refreshKey here makes the checks below re-run after every grant/return.
    // The permission checks are guarded so a quirky OEM can't crash this page.
    refreshKey
    val sdk = Build.VERSION.SDK_INT
    val micOk = isGranted(context, Manifest.permission.RECORD_AUDIO)
    val notifNeeded = sdk >= Build.VERSION_CODES.TIRAMISU
    // Below API 33 there is no runtime notification permission, so this reads as granted and the
    // card shows the Granted badge.
    val notifOk = !notifNeeded || isGranted(context, Manifest.permission.POST_NOTIFICATIONS)
    val camOk = isGranted(context, Manifest.permission.CAMERA)
    val btNeeded = sdk >= Build.VERSION_CODES.S
    // BLUETOOTH_CONNECT only exists from API 31. On older devices the row reads as granted.
    val btOk = !btNeeded || isGranted(context, Manifest.permission.BLUETOOTH_CONNECT)
    // Only fine location is checked, so a coarse-only grant still leaves the Location card
    // ungranted.
    val locOk = isGranted(context, Manifest.permission.ACCESS_FINE_LOCATION)
    // Both a missing PowerManager and a throwing call yield true, the same fallback
    // pendingPermissionCount uses.
    val batteryOk = powerManager?.let {
        runCatching { it.isIgnoringBatteryOptimizations(context.packageName) }.getOrDefault(true)
    } ?: true
    val installOk = installPermGranted(context)
    // Build flag that decides whether the Install updates card is shown at all.
    val isSite = BuildConfig.IS_SITE_BUILD
    // Battery-optimisation is only a meaningful ask when calvenix runs its own push service.
    val svc = usesCalvenixPushService(context)

    // Only REQUIRED permissions that are NOT yet granted count as pending. Battery is
    // counted only when calvenix uses its own background service (see pendingPermissionCount).
    val pendingCount = (if (!micOk) 1 else 0) +
        (if (notifNeeded && !notifOk) 1 else 0) +
        (if (!camOk) 1 else 0) +
        (if (svc && !batteryOk) 1 else 0)

    // verticalScroll comes before padding, so the padding sits inside the scrolled content rather
    // than around the viewport.
    Column(
        Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 20.dp, vertical = 8.dp)
    ) {
        // In-card back row.
        Row(
            Modifier
                .clickable(interactionSource = remember { MutableInteractionSource() }, indication = null, onClick = onBackClick)
                .padding(top = 14.dp, bottom = 4.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The whole row, not just the arrow, is the back target, and indication = null removes
            // the ripple on tap.
            Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back", modifier = Modifier.size(18.dp), tint = Color.White)
            Spacer(Modifier.width(6.dp))
            Text(
                text = com.calvenix.app.ui.locales.CalvenixLocaleManager.zString("sec_back", "Settings"),
                fontSize = 14.sp, fontWeight = FontWeight.Bold, color = Color.White
            )
        }

        Row(
            Modifier
                .fillMaxWidth()
                .padding(top = 10.dp, bottom = 4.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Icon(Icons.Filled.Lock, contentDescription = null, modifier = Modifier.size(26.dp), tint = CyanColor)
            Spacer(Modifier.width(10.dp))
            Text(
                text = com.calvenix.app.ui.locales.CalvenixLocaleManager.zString("perm_title", "Permissions"),
                fontSize = 28.sp, fontWeight = FontWeight.Bold, fontFamily = calvenixTypography.headlineLarge.fontFamily,
                color = Color.White
            )
        }
        Text(
            text = com.calvenix.app.ui.locales.CalvenixLocaleManager.zString("perm_sub", "calvenix needs a few permissions to call, notify and connect. " +
                    "You stay in control — grant only what you want."),
            fontSize = 13.5.sp, lineHeight = 19.sp, color = darkMuted,
            modifier = Modifier.padding(bottom = 18.dp)
        )

        // The banner receives only the count and a callback. Which permissions to request is
        // decided here from the flags computed above.
        PermissionBanner(
            pendingCount = pendingCount,
            onGrantAll = {
                val needed = ArrayList<String>()
                if (!micOk) needed.add(Manifest.permission.RECORD_AUDIO)
                if (notifNeeded && !notifOk) needed.add(Manifest.permission.POST_NOTIFICATIONS)
                if (!camOk) needed.add(Manifest.permission.CAMERA)
                if (btNeeded && !btOk) needed.add(Manifest.permission.BLUETOOTH_CONNECT)
                if (!locOk) {
                    // Fine and coarse are requested together, as in the Location card's own
                    // action, so the system dialog can offer approximate location.
                    needed.add(Manifest.permission.ACCESS_FINE_LOCATION)
                    needed.add(Manifest.permission.ACCESS_COARSE_LOCATION)
                }
                if (needed.isNotEmpty()) safeLaunch(launcher, needed.toTypedArray())
            }
        )
        Spacer(Modifier.height(22.dp))

        SectionLabel(com.calvenix.app.ui.locales.CalvenixLocaleManager.zString("perm_sec_core", "Core — needed to use calvenix"))
        Spacer(Modifier.height(10.dp))

        // REQUIRED level gives this card the red Required badge and the gradient button until the
        // microphone is granted.
        PermissionCard(
            icon = Icons.Filled.Mic, accent = GreenColor, title = com.calvenix.app.ui.locales.CalvenixLocaleManager.zString("perm_mic", "Microphone"),
            constant = "RECORD_AUDIO",
            description = com.calvenix.app.ui.locales.CalvenixLocaleManager.zString("perm_mic_d", "For voice and video calls. Without it, the other side hears silence."),
            granted = micOk, level = PermLevel.REQUIRED,
            onAction = { safeLaunch(launcher, arrayOf(Manifest.permission.RECORD_AUDIO)) }
        )
        Spacer(Modifier.height(12.dp))
        // The action is guarded by notifNeeded. Below API 33 the card is already granted, so its
        // button is never shown anyway.
        PermissionCard(
            icon = Icons.Filled.Notifications, accent = RedColor, title = com.calvenix.app.ui.locales.CalvenixLocaleManager.zString("perm_notif", "Notifications"),
            constant = "POST_NOTIFICATIONS",
            description = com.calvenix.app.ui.locales.CalvenixLocaleManager.zString("perm_notif_d", "So you know when a call or message arrives. Without it, you'll miss " +
                    "everything."),
            granted = notifOk, level = PermLevel.REQUIRED,
            onAction = {
                if (notifNeeded) safeLaunch(launcher, arrayOf(Manifest.permission.POST_NOTIFICATIONS))
            }
        )
        Spacer(Modifier.height(12.dp))
        PermissionCard(
            icon = Icons.Filled.PhotoCamera, accent = BlueColor, title = com.calvenix.app.ui.locales.CalvenixLocaleManager.zString("perm_cam", "Camera"),
            constant = "CAMERA",
            description = com.calvenix.app.ui.locales.CalvenixLocaleManager.zString("perm_cam_d", "For video calls and sending photos."),
            granted = camOk, level = PermLevel.REQUIRED,
            onAction = { safeLaunch(launcher, arrayOf(Manifest.permission.CAMERA)) }
        )
        Spacer(Modifier.height(12.dp))
        // OPTIONAL, so a denial shows a muted badge and the plain Allow button and never counts
        // toward the banner total.
        PermissionCard(
            icon = Icons.Filled.Bluetooth, accent = CyanColor, title = com.calvenix.app.ui.locales.CalvenixLocaleManager.zString("perm_bt", "Bluetooth & nearby"),
            constant = "BLUETOOTH_CONNECT",
            description = com.calvenix.app.ui.locales.CalvenixLocaleManager.zString("perm_bt_d", "Use Bluetooth headsets in calls."),
            granted = btOk, level = PermLevel.OPTIONAL,
            onAction = {
                if (btNeeded) safeLaunch(launcher, arrayOf(Manifest.permission.BLUETOOTH_CONNECT))
            }
        )
        Spacer(Modifier.height(12.dp))
        // The constant label names only ACCESS_FINE_LOCATION, though the action requests coarse
        // location as well.
        PermissionCard(
            icon = Icons.Filled.LocationOn, accent = AmberColor, title = com.calvenix.app.ui.locales.CalvenixLocaleManager.zString("perm_loc", "Location"),
            constant = "ACCESS_FINE_LOCATION",
            description = com.calvenix.app.ui.locales.CalvenixLocaleManager.zString("perm_loc_d", "Only used when you choose to share your location in a chat."),
            granted = locOk, level = PermLevel.OPTIONAL,
            onAction = { safeLaunch(launcher, arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)) }
        )

        Spacer(Modifier.height(26.dp))
        SectionLabel(com.calvenix.app.ui.locales.CalvenixLocaleManager.zString("perm_sec_bg", "Background & updates"))
        Spacer(Modifier.height(10.dp))
        // Battery optimisation matters only for calvenix's own background push service, so
        // flag it forward (RECOMMENDED) when that's in use, otherwise (Google/FCM
        // delivery) describe it as optional and not needed.
        PermissionCard(
            icon = Icons.Filled.BatteryStd, accent = GreenColor, title = com.calvenix.app.ui.locales.CalvenixLocaleManager.zString("perm_battery", "Ignore battery optimization"),
            constant = "BACKGROUND",
            description = if (svc)
                com.calvenix.app.ui.locales.CalvenixLocaleManager.zString("perm_battery_svc_d", "You're using the calvenix background service for push — allow this so calls " +
                        "and messages keep arriving while the app is in the background.")
            else
                com.calvenix.app.ui.locales.CalvenixLocaleManager.zString("perm_battery_d", "Optional. Not needed while you use Google (FCM) delivery — only " +
                        "matters if you switch to the calvenix background service."),
            granted = batteryOk, level = if (svc) PermLevel.RECOMMENDED else PermLevel.OPTIONAL,
            onAction = { openSettings(context, Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS) }
        )
        // Shown only when isSite is true. installOk is computed regardless but is used only by
        // this card.
        if (isSite) {
            Spacer(Modifier.height(12.dp))
            PermissionCard(
                icon = Icons.Filled.SystemUpdate, accent = BlueColor, title = com.calvenix.app.ui.locales.CalvenixLocaleManager.zString("perm_install", "Install updates"),
                constant = "REQUEST_INSTALL_PACKAGES",
                description = com.calvenix.app.ui.locales.CalvenixLocaleManager.zString("perm_install_d", "Lets calvenix install its own updates downloaded from calvenix.app."),
                granted = installOk, level = PermLevel.OPTIONAL,
                onAction = { openInstallPermSettings(context) }
            )
        }

        Spacer(Modifier.height(40.dp))
    }
}

@Composable
private fun PermissionBanner(pendingCount: Int, onGrantAll: () -> Unit) {
    // The banner state depends only on the count. For example, pendingCount 2 gives the amber
    // style, the Schedule icon and the text "2 permissions need your action".
    val allGranted = pendingCount == 0
    val accent = if (allGranted) GreenColor else AmberColor
    // When everything is granted the banner isn't clickable, so onGrantAll can't fire.
    val tap = if (allGranted) Modifier else Modifier.clickable(onClick = onGrantAll)
    // clip comes before background, border and the clickable, so the fill and the ripple stay
    // inside the rounded corners. Padding comes last, so the whole padded area responds to taps.
    Row(
        Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(16.dp))
            .background(accent.copy(alpha = 0.10f))
            .border(1.dp, accent.copy(alpha = 0.30f), RoundedCornerShape(16.dp))
            .then(tap)
            .padding(horizontal = 16.dp, vertical = 14.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Box(
            Modifier.size(40.dp).clip(RoundedCornerShape(12.dp)).background(accent.copy(alpha = 0.16f)),
            contentAlignment = Alignment.Center
        ) {
            Icon(
                if (allGranted) Icons.Filled.CheckCircle else Icons.Filled.Schedule,
                contentDescription = null, modifier = Modifier.size(22.dp), tint = accent
            )
        }
        Spacer(Modifier.width(14.dp))
        Column(Modifier.weight(1f)) {
            // The count is prefixed to the localized phrase, not formatted into it.
            Text(
                if (allGranted) com.calvenix.app.ui.locales.CalvenixLocaleManager.zString("perm_banner_ok", "All set") else "$pendingCount ${com.calvenix.app.ui.locales.CalvenixLocaleManager.zString("perm_banner_need", "permissions need your action")}",
                fontSize = 16.sp, fontWeight = FontWeight.Bold, color = Color.White
            )
            Text(
                if (allGranted) com.calvenix.app.ui.locales.CalvenixLocaleManager.zString("perm_banner_ok_d", "calvenix has everything it needs.")
                else com.calvenix.app.ui.locales.CalvenixLocaleManager.zString("perm_banner_d", "Tap each one below, or tap here to grant them all at once."),
                fontSize = 13.sp, lineHeight = 17.sp, color = Color.White.copy(alpha = 0.6f)
            )
        }
    }
}

@Composable
private fun SectionLabel(text: String) {
    // The label is uppercased at display, so callers pass ordinary-case localized strings.
    Text(
        text = text.uppercase(), fontSize = 11.sp, fontWeight = FontWeight.Bold,
        letterSpacing = 1.4.sp, color = darkMuted
    )
}

@Composable
private fun PermissionCard(
    icon: ImageVector,
    accent: Color,
    title: String,
    constant: String,
    description: String,
    granted: Boolean,
    level: PermLevel,
    onAction: () -> Unit
) {
    // A granted card gets a faint green border, and any other card gets the neutral darkLine
    // border.
    Column(
        Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(16.dp))
            .background(darkGlass)
            .border(1.dp, if (granted) GreenColor.copy(alpha = 0.28f) else darkLine, RoundedCornerShape(16.dp))
            .padding(16.dp)
    ) {
        Row(verticalAlignment = Alignment.Top) {
            Box(
                Modifier.size(38.dp).clip(RoundedCornerShape(11.dp)).background(accent.copy(alpha = 0.13f)),
                contentAlignment = Alignment.Center
            ) {
                Icon(icon, contentDescription = null, modifier = Modifier.size(20.dp), tint = accent)
            }
            Spacer(Modifier.width(13.dp))
            Column(Modifier.weight(1f)) {
                Text(title, fontSize = 16.sp, fontWeight = FontWeight.Bold, color = Color.White)
                Text(
                    constant, fontSize = 11.sp, color = darkMuted,
                    fontFamily = FontFamily.Monospace, letterSpacing = 0.4.sp
                )
            }
            Spacer(Modifier.width(8.dp))
            // Order matters: granted wins over the level, so a granted REQUIRED permission shows
            // "Granted" in green. An ungranted OPTIONAL card falls through to the muted
            // "Optional".
            val badge = when {
                granted -> com.calvenix.app.ui.locales.CalvenixLocaleManager.zString("perm_st_granted", "Granted") to GreenColor
                level == PermLevel.REQUIRED -> com.calvenix.app.ui.locales.CalvenixLocaleManager.zString("perm_st_required", "Required") to RedColor
                level == PermLevel.RECOMMENDED -> com.calvenix.app.ui.locales.CalvenixLocaleManager.zString("perm_st_recommended", "Recommended") to AmberColor
                else -> com.calvenix.app.ui.locales.CalvenixLocaleManager.zString("perm_st_optional", "Optional") to darkMuted
            }
            // The badge text is uppercased here, whatever case the localized string has.
            StatusBadge(badge.first.uppercase(), badge.second)
        }

        // Once granted, the description and the button are dropped, leaving only the header row
        // and badge.
        if (!granted) {
            Spacer(Modifier.height(12.dp))
            Text(
                description, fontSize = 13.5.sp, lineHeight = 19.sp,
                color = Color.White.copy(alpha = 0.72f)
            )
            Spacer(Modifier.height(12.dp))
            // The else branch's background and border chain onto that branch's Modifier only. So
            // REQUIRED and RECOMMENDED get just the gradient, while OPTIONAL gets a translucent
            // fill with a thin rounded border.
            val ctaMod = if (level == PermLevel.REQUIRED || level == PermLevel.RECOMMENDED) {
                Modifier.background(Brush.linearGradient(listOf(CyanColor, BlueColor)))
            } else Modifier
                .background(Color.White.copy(alpha = 0.08f))
                .border(0.5.dp, Color.White.copy(alpha = 0.14f), RoundedCornerShape(12.dp))
            Box(
                Modifier
                    .clip(RoundedCornerShape(12.dp))
                    .then(ctaMod)
                    .clickable(onClick = onAction)
                    .padding(horizontal = 18.dp, vertical = 10.dp)
            ) {
                // The dark text colour is used on the bright gradient buttons, and white on the
                // translucent OPTIONAL button.
                Text(
                    text = if (level == PermLevel.REQUIRED || level == PermLevel.RECOMMENDED) com.calvenix.app.ui.locales.CalvenixLocaleManager.zString("perm_btn_grant", "Grant access") else com.calvenix.app.ui.locales.CalvenixLocaleManager.zString("perm_btn_allow", "Allow"),
                    fontSize = 14.sp, fontWeight = FontWeight.Bold,
                    color = if (level == PermLevel.OPTIONAL) Color.White else Color(0xFF06141A)
                )
            }
        }
    }
}

@Composable
private fun StatusBadge(text: String, color: Color) {
    // The fill and the border reuse the caller's colour at 14% and 40% alpha, so a single colour
    // argument styles the whole badge.
    Box(
        Modifier
            .clip(RoundedCornerShape(7.dp))
            .background(color.copy(alpha = 0.14f))
            .border(0.5.dp, color.copy(alpha = 0.40f), RoundedCornerShape(7.dp))
            .padding(horizontal = 8.dp, vertical = 3.dp)
    ) {
        Text(text, fontSize = 10.sp, fontWeight = FontWeight.Bold, letterSpacing = 0.4.sp, color = color)
    }
}
