/*
 * A Compose screen that lets the user turn remote diagnostics on or off, shows the current session
 * and device identifiers, and uploads debug session logs through DebugLogUploader. The switch
 * writes its flag to private SharedPreferences, and that value is read once when the screen first
 * enters composition. Both upload buttons share one busy flag, so this screen starts only one
 * upload at a time. Each upload clears the old status, runs on the screen's coroutine scope, and
 * then clears busy and sets a result message. While busy, a progress spinner shows, and the latest
 * status text appears under it.
 */
package com.calvenix.app.ui.main

import android.content.Context

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.calvenix.app.BuildConfig
import com.calvenix.app.debug.DebugLogUploader
import com.calvenix.app.util.DeviceId
import com.calvenix.network.CalvenixLogger

import kotlinx.coroutines.launch
import com.calvenix.app.ui.theme.DarkGreen

@Composable
fun DebugLogScreen(onBackClick: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // The preferences handle is remembered, so the "calvenix_debug" file is looked up once for as
    // long as the screen stays in composition, not on every recomposition.
    val prefs = remember { context.getSharedPreferences("calvenix_debug", Context.MODE_PRIVATE) }
    // When "debug_active" has never been stored, the switch starts at BuildConfig.DEBUG, so it is
    // on by default only in debug builds. After the first read, only the switch changes this
    // state.
    var active by remember { mutableStateOf(prefs.getBoolean("debug_active", BuildConfig.DEBUG)) }
    // Both buttons read and set this flag. They use it to refuse a second upload and to show the
    // spinner.
    var busy by remember { mutableStateOf(false) }
    var status by remember { mutableStateOf<String?>(null) }
    // The session ID is captured once and shows "-" when the logger has no current session. A
    // session that starts later is not shown until the screen is composed again.
    val sessionId = remember { CalvenixLogger.currentSessionId ?: "-" }
    // The device ID is fetched once per composition lifetime, not on each recomposition.
    val deviceId = remember { DeviceId.get(context) }
    val cyan = androidx.compose.ui.graphics.Color(0xFF36E6E0)

    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(20.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        TextButton(onClick = onBackClick, contentPadding = PaddingValues(0.dp)) {
            Text("‹  Settings", color = cyan, fontWeight = FontWeight.Bold)
        }
        Spacer(Modifier.height(8.dp))
        Text("Debug logs", color = androidx.compose.ui.graphics.Color.White, fontSize = 26.sp, fontWeight = FontWeight.Bold)
        Text(
            "Debug-only diagnostics. Sends this device's session log to the server so the team can investigate. No message content or keys are included.",
            modifier = Modifier.padding(top = 6.dp, bottom = 22.dp),
            color = androidx.compose.ui.graphics.Color.White.copy(alpha = 0.6f),
            fontSize = 13.sp,
            lineHeight = 18.sp,
        )

        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Column(modifier = Modifier.weight(1f)) {
                Text("Active", color = androidx.compose.ui.graphics.Color.White,
                    fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
                Text("Allow remote diagnostics for this device",
                    color = androidx.compose.ui.graphics.Color.White.copy(alpha = 0.55f), fontSize = 12.sp)
            }
            // On a toggle, the UI state changes at once and the new value is saved with apply(),
            // which writes to disk asynchronously. Nothing on this screen reads the flag back
            // after startup.
            Switch(
                checked = active,
                onCheckedChange = { active = it; prefs.edit().putBoolean("debug_active", it).apply() },
                colors = SwitchDefaults.colors(checkedTrackColor = cyan),
            )
        }

        Spacer(Modifier.height(20.dp))
        Text("Session: $sessionId", color = androidx.compose.ui.graphics.Color.White.copy(alpha = 0.7f), fontSize = 12.sp)
        Text("Device:  $deviceId", color = androidx.compose.ui.graphics.Color.White.copy(alpha = 0.7f), fontSize = 12.sp)

        Spacer(Modifier.height(22.dp))
        // The early return on busy backs up enabled = !busy. It covers a tap that arrives before
        // recomposition has disabled the button. Setting status to null hides the previous result
        // while the new send runs.
        Button(
            onClick = {
                if (busy) return@Button
                busy = true; status = null
                scope.launch {
                    // The boolean result only chooses between the success and failure messages
                    // shown below.
                    val ok = DebugLogUploader.sendLast(context)
                    busy = false
                    status = if (ok) "Last session sent ✓" else "Send failed — check connection / login"
                }
            },
            enabled = !busy,
            modifier = Modifier.fillMaxWidth().height(48.dp),
        ) { Text("Send last session") }

        Spacer(Modifier.height(10.dp))
        OutlinedButton(
            onClick = {
                if (busy) return@OutlinedButton
                busy = true; status = null
                scope.launch {
                    // The returned count is shown as is, so a run that sends nothing reads "Sent 0
                    // session(s)".
                    val n = DebugLogUploader.sendAll(context)
                    busy = false
                    status = "Sent $n session(s)"
                }
            },
            enabled = !busy,
            modifier = Modifier.fillMaxWidth().height(48.dp),
        ) { Text("Send all sessions") }

        // The spinner takes space only while an upload is running.
        if (busy) {
            Spacer(Modifier.height(18.dp))
            CircularProgressIndicator(color = cyan)
        }
        // Any non-null status is shown in the same color, whether the send succeeded or failed.
        status?.let {
            Spacer(Modifier.height(18.dp))
            Text(it, color = DarkGreen,
                fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
        }
    }
}
