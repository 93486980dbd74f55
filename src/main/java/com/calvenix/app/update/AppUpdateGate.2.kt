package com.calvenix.app.update

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.calvenix.app.ui.locales.CalvenixLocaleManager.zString
import com.calvenix.app.ui.theme.darkCyan
import com.calvenix.app.ui.theme.darkMuted

import kotlinx.coroutines.launch

val GateCyan = Color(0xFF36E6E0)
val GateViolet = Color(0xFF8B6BFF)
val GateGreen = Color(0xFF2EE6A6)
val GateAmber = Color(0xFFFFCF6B)

/**
 * Renders the update dialog when an update is pending.
 */
@Composable
fun UpdateDialogHost() {
    // Nothing is drawn unless an update is available.
    val info = SiteUpdater.available ?: return
    // A forced update cannot be dismissed by tapping outside or pressing back, and it gets no
    // "Later" button. Only the Install action, or Cancel during a download, is offered.
    val forced = info.isForced(SiteUpdater.installedCode)
    val ctx = LocalContext.current
    // This scope is cancelled when the dialog leaves composition, so a download launched from it
    // is tied to the dialog's lifetime.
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
                // While downloading, Cancel takes the dismiss slot even for forced updates, and
                // "Later" is hidden.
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
                Text(
                    info.notes.ifBlank {
                        // Blank notes fall back to a generic message, worded by whether the update
                        // is forced.
                        if (forced) zString("update_required_msg", "An update is required to keep using calvenix.")
                        else zString("update_available_msg", "A new version of calvenix is available.")
                    },
                    color = Color.White.copy(alpha = 0.75f), fontSize = 14.sp, lineHeight = 20.sp,
                )
                if (SiteUpdater.downloading) {
                    Spacer(Modifier.height(14.dp))
                    // Maps the 0–100 percent to the indicator's 0–1 range, so 45 becomes 0.45.
                    LinearProgressIndicator(
                        progress = { SiteUpdater.progressPct / 100f },
                        modifier = Modifier.fillMaxWidth(),
                        color = darkCyan,
                    )
                    Spacer(Modifier.height(4.dp))
                    Text("${SiteUpdater.progressPct}%", color = darkMuted, fontSize = 12.sp)
                }
                // The error line is shown whether or not a download is running.
                SiteUpdater.error?.let {
                    Spacer(Modifier.height(10.dp))
                    Text(it, color = Color(0xFFFF6B81), fontSize = 13.sp)
                }
            }
        },
        containerColor = Color(0xFF141C2E),
    )
}
