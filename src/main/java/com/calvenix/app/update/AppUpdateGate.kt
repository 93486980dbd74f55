/*
 * Provides the app's update UI and entry points, leaving all network, download and install work to
 * SiteUpdater. The gate object forwards routine and signal-triggered checks, and offers a settings
 * card that runs an on-demand check and reports its result inline. UpdateDialogHost reads
 * SiteUpdater's pending update, download progress and error fields, and turns them into a dialog
 * whose buttons call back into SiteUpdater. A check can end in an available update without any
 * inline message, while the dialog host renders whenever SiteUpdater.available is non-null.
 */
package com.calvenix.app.update

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.SystemUpdate
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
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
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.calvenix.app.BuildConfig
import com.calvenix.app.ui.locales.CalvenixLocaleManager.zString
import com.calvenix.app.ui.main.SettingsSection
import com.calvenix.app.ui.theme.DarkMuted
import kotlinx.coroutines.launch
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.TextButton
import androidx.compose.ui.platform.LocalContext
import com.calvenix.app.ui.theme.darkCyan
import com.calvenix.app.ui.theme.darkMuted
import com.calvenix.app.ui.theme.darkRed

/**
 * Thin entry point that delegates update checks to [SiteUpdater].
 */
object AppUpdateGate {

    // Own scope for checks triggered by the update signal.
    private val signalScope = kotlinx.coroutines.CoroutineScope(
        kotlinx.coroutines.SupervisorJob() + kotlinx.coroutines.Dispatchers.IO
    )

    /** Runs the regular update check via [SiteUpdater]. */
    suspend fun check(context: Context) { SiteUpdater.check() }

    /**
     * Called when an update signal arrives; forces an update check in the background.
     */
    fun onUpdateSignal(context: Context) {
        // The SupervisorJob keeps one failed forced check from cancelling the scope, so later
        // signals can still launch checks on the IO dispatcher.
        signalScope.launch { SiteUpdater.forceCheck() }
    }

    /** Hosts the update dialog. */
    @Composable fun Ui() = UpdateDialogHost()

    /**
     * Settings card with a "Check for updates" button that runs an immediate
     * check and shows whether the app is up to date or the check failed.
     */
    @Composable
    fun ManualUpdateCard() {
        // This scope is tied to the card's composition, so a check still running when the card
        // leaves composition is cancelled.
        val scope = rememberCoroutineScope()
        // While checking is true the button is disabled and shows its dimmed background and
        // "Checking…" label, so taps cannot start overlapping checks.
        var checking by remember { mutableStateOf(false) }
        var status by remember { mutableStateOf<String?>(null) }
        var statusOk by remember { mutableStateOf(true) }
        // Both messages are resolved here during composition and captured by the click coroutine,
        // which assigns them to status afterwards.
        val upToDateMsg = zString("about_upd_uptodate", "You're on the latest version.")
        val failMsg = zString("about_upd_failed", "Couldn't check right now. Check your connection and try again.")

        SettingsSection(zString("about_upd_sec", "UPDATES")) {
            Column(Modifier.padding(16.dp)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Box(
                        Modifier.size(34.dp).clip(RoundedCornerShape(10.dp)).background(GateCyan.copy(0.12f)),
                        contentAlignment = Alignment.Center
                    ) { Icon(Icons.Default.SystemUpdate, null, Modifier.size(18.dp), tint = GateCyan) }
                    Spacer(Modifier.width(14.dp))
                    // Weight 1f gives the text column the width left beside the icon box and
                    // spacer, so long lines wrap instead of overflowing the row.
                    Column(Modifier.weight(1f)) {
                        Text(zString("about_upd_t", "App updates"), color = Color.White, fontSize = 14.5.sp, fontWeight = FontWeight.SemiBold, lineHeight = 18.sp)
                        // The label is the localized prefix followed by the version name and build
                        // number from BuildConfig, then a second localized sentence about the
                        // update source.
                        Text(zString("about_upd_d", "Installed: v") + "${BuildConfig.VERSION_NAME} (build ${BuildConfig.BUILD_NUMBER}). " + zString("about_upd_d2", "Updates come straight from appsite.example."),
                            color = DarkMuted, fontSize = 12.sp, lineHeight = 16.sp)
                    }
                }
                Spacer(Modifier.height(14.dp))
                Box(
                    Modifier
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(12.dp))
                        .background(if (checking) SolidColor(GateCyan.copy(0.18f)) else Brush.linearGradient(listOf(GateCyan, GateViolet)))
                        .clickable(enabled = !checking) {
                            // Clearing status hides the previous result while the new check runs.
                            checking = true; status = null
                            scope.launch {
                                // checkNow suspends until the check finishes; checking is reset
                                // before the branch so that every result re-enables the button.
                                val r = SiteUpdater.checkNow()
                                checking = false
                                when (r) {
                                    // An available update sets no inline message, so the card only
                                    // shows a message for the up-to-date and failed results.
                                    SiteUpdater.CheckResult.UPDATE_AVAILABLE -> status = null
                                    SiteUpdater.CheckResult.UP_TO_DATE -> { status = upToDateMsg; statusOk = true }
                                    SiteUpdater.CheckResult.FAILED -> { status = failMsg; statusOk = false }
                                }
                            }
                        }
                        .padding(vertical = 12.dp),
                    contentAlignment = Alignment.Center
                ) {
                    Text(
                        if (checking) zString("about_upd_checking", "Checking…") else zString("about_upd_btn", "Check for updates"),
                        color = if (checking) GateCyan else Color(0xFF05101F), fontSize = 14.sp, fontWeight = FontWeight.Bold
                    )
                }
                // The message row is composed only while status is non-null, and statusOk picks
                // the green or amber colour.
                status?.let {
                    Spacer(Modifier.height(10.dp))
                    Text(it, color = if (statusOk) GateGreen else GateAmber, fontSize = 12.5.sp, lineHeight = 17.sp)
                }
            }
        }
    }
}

/**
 * These colours are top-level so the card and the dialog share them.
 */
val GateCyan = Color(0xFF36E6E0)
val GateViolet = Color(0xFF8B6BFF)
val GateGreen = Color(0xFF2EE6A6)
val GateAmber = Color(0xFFFFCF6B)

/**
 * Renders the update dialog when an update is pending.
 */
@Composable
fun UpdateDialogHost() {
    // With no pending update the composable returns before emitting anything, so no dialog is
    // shown.
    val info = SiteUpdater.available ?: return
    // A forced update ignores outside dismissal in onDismissRequest and hides the "Later" button,
    // so it can only be installed or, during a download, cancelled.
    val forced = info.isForced(SiteUpdater.installedCode)
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    AlertDialog(
        onDismissRequest = { if (!forced) SiteUpdater.dismiss() },
        confirmButton = {
            TextButton(
                enabled = !SiteUpdater.downloading,
                onClick = { scope.launch { SiteUpdater.downloadAndInstall(ctx) } },
            ) { Text(zString("update_install", "Install update"), color = darkCyan) }
        },
        dismissButton = {
            if (SiteUpdater.downloading) {
                // While downloading, this slot shows Cancel even for forced updates; cancelling
                // ends the download but leaves the dialog up, because dismiss is not called.
                TextButton(onClick = { SiteUpdater.cancelDownload() }) {
                    Text(zString("cancel", "Cancel"), color = GateAmber)
                }
            } else if (!forced) {
                TextButton(onClick = { SiteUpdater.dismiss() }) {
                    Text(zString("update_later", "Later"), color = GateViolet)
                }
            }
        },
        title = {
            Text(
                "${zString("update_title", "New version")} ${info.versionName}",
                color = Color.White, fontWeight = FontWeight.Bold, fontSize = 18.sp,
            )
        },
        text = {
            Column {
                // ifBlank falls back to a generic message when notes are empty or whitespace-only,
                // and the wording depends on whether the update is forced.
                Text(
                    info.notes.ifBlank {
                        if (forced) zString("update_required_msg", "An update is required to keep using calvenix.")
                        else zString("update_available_msg", "A new version of calvenix is available.")
                    },
                    color = Color.White.copy(alpha = 0.75f), fontSize = 14.sp, lineHeight = 20.sp,
                )
                // The confirm button is disabled under this same condition, so a second download
                // cannot start while the progress bar is showing.
                if (SiteUpdater.downloading) {
                    Spacer(Modifier.height(14.dp))
                    // The percentage is turned into the 0–1 fraction the indicator expects, for
                    // example 45 becomes 0.45.
                    LinearProgressIndicator(
                        progress = { SiteUpdater.progressPct / 100f },
                        modifier = Modifier.fillMaxWidth(),
                        color = darkCyan,
                    )
                    Spacer(Modifier.height(4.dp))
                    Text("${SiteUpdater.progressPct}%", color = darkMuted, fontSize = 12.sp)
                }
                // Any error from SiteUpdater is shown below the notes, whether or not a download
                // is running.
                SiteUpdater.error?.let {
                    Spacer(Modifier.height(10.dp))
                    Text(it, color = darkRed, fontSize = 13.sp)
                }
            }
        },
        containerColor = Color(0xFF141C2E),
    )
}
