/*
 * Shows the app's single Compose screen and switches between a startup phase and the main
 * navigation. While SessionManager is checking or CalvenixLocaleManager is detecting the language,
 * the screen shows the splash, with an offline dialog that cannot be dismissed and a startup-error
 * dialog built from the startup log. Once both flags are false, it shows the nav host with the
 * language, lock, banner and update overlays stacked on top. Notification intents from onCreate
 * and onNewIntent are passed to NotificationNavigator, each touch is reported to
 * InactivityTracker, and onPause may lock the session when the stored timeout is -1.
 */
package com.calvenix.app

import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.view.MotionEvent
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.view.WindowCompat
import androidx.fragment.app.FragmentActivity
import com.calvenix.app.security.ScreenSecurity
import com.calvenix.app.service.NotificationNavigator
import com.calvenix.app.ui.components.InAppBannerHost
import com.calvenix.app.ui.components.SplashScreen
import com.calvenix.app.ui.locales.LanguageDetectorDialog
import com.calvenix.app.ui.locales.CalvenixLocaleManager
import com.calvenix.app.ui.navigation.AppNavHost
import com.calvenix.app.ui.security.InactivityTracker
import com.calvenix.app.ui.security.VerifyIdentityScreen
import com.calvenix.app.ui.theme.CalvenixTheme
import com.calvenix.app.ui.theme.DarkCyan
import com.calvenix.app.ui.theme.DarkRed
import com.calvenix.app.update.AppUpdateGate
import com.calvenix.crypto.SecureStorageManager
import com.calvenix.network.CalvenixLogger

class MainActivity : FragmentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Runs before setContent, so a chat request from the notification that launched this
        // activity reaches NotificationNavigator before anything is composed.
        handleNotificationIntent(intent)
        // The window draws edge to edge; only the main branch adds systemBarsPadding, so the
        // splash covers the whole window including the bar areas.
        WindowCompat.setDecorFitsSystemWindows(window, false)
        // The logger is initialized before the first log calls below.
        CalvenixLogger.init(applicationContext)
        CalvenixLogger.i("App", "========== CALVENIX APP STARTED ==========")
        CalvenixLogger.i("App", "Device: ${Build.MANUFACTURER} ${Build.MODEL}")
        CalvenixLogger.i("App", "Android: ${Build.VERSION.RELEASE} (SDK ${Build.VERSION.SDK_INT})")
        setContent {
            CalvenixTheme {
                val isChecking by SessionManager.isChecking.collectAsState()
                val isDetectingLang by CalvenixLocaleManager.isDetectingLanguage.collectAsState()
                // Either flag keeps the splash branch. For example, if the session check has
                // finished but language detection is still running, the splash stays, and
                // AppNavHost is not composed until both are false.
                if (isChecking || isDetectingLang) {
                    Box(modifier = Modifier.fillMaxSize()) {
                        SplashScreen()

                        // Offline all'avvio: dialog non chiudibile con pulsante di riprova
                        val isOffline by SessionManager.isOffline.collectAsState()
                        if (isOffline) {
                            // The empty onDismissRequest means back presses and outside taps are
                            // ignored, so Retry is the only action; the dialog leaves when
                            // isOffline turns false.
                            AlertDialog(
                                onDismissRequest = {},
                                confirmButton = {
                                    Button(
                                        onClick = {
                                            SessionManager.retryStartupCheck(applicationContext)
                                        },
                                        colors = ButtonDefaults.buttonColors(containerColor = DarkCyan)
                                    ) {
                                        Text("Retry")
                                    }
                                },
                                title = { Text("Offline") },
                                text = { Text("Unable to reach the server. Check your connection and try again.") },
                                containerColor = Color(0xFF141C2E)
                            )
                        }

                        // Errore di avvio: dialog con il log di startup, copiabile
                        val errorMessage by SessionManager.errorMessage.collectAsState()
                        val startupLog by SessionManager.startupLog.collectAsState()
                        // Remembered inside the splash branch, so this flag is lost once that
                        // branch leaves composition.
                        var showErrorDialog by remember { mutableStateOf(false) }
                        // Keyed on errorMessage, so the effect runs again for each new value; a
                        // later null does not hide the dialog, only OK does.
                        LaunchedEffect(errorMessage) {
                            if (errorMessage != null) {
                                showErrorDialog = true
                            }
                        }
                        if (showErrorDialog) {
                            val clipboardManager = LocalClipboardManager.current
                            // For two log lines and the message "timeout", the text is the header,
                            // the two lines, a blank line, "=== Error ===" and "timeout"; the
                            // error section is left out when errorMessage is null.
                            val logText = buildString {
                                append("=== Calvenix Startup Log ===").append('\n')
                                for (line in startupLog) {
                                    append(line).append('\n')
                                }
                                errorMessage?.let {
                                    append('\n')
                                    append("=== Error ===").append('\n')
                                    append(it).append('\n')
                                }
                            }
                            // This dialog also ignores dismiss requests; OK hides it locally and
                            // clears the error held by SessionManager.
                            AlertDialog(
                                onDismissRequest = {},
                                confirmButton = {
                                    Button(
                                        onClick = {
                                            showErrorDialog = false
                                            SessionManager.clearError()
                                        },
                                        colors = ButtonDefaults.buttonColors(containerColor = DarkCyan)
                                    ) {
                                        Text("OK")
                                    }
                                },
                                dismissButton = {
                                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                                        OutlinedButton(
                                            onClick = {
                                                clipboardManager.setText(AnnotatedString(logText))
                                            },
                                            colors = ButtonDefaults.outlinedButtonColors(contentColor = DarkCyan)
                                        ) {
                                            Text("Copy log")
                                        }
                                        // finishAffinity finishes this activity and every activity
                                        // below it in the same task.
                                        OutlinedButton(
                                            onClick = { finishAffinity() },
                                            colors = ButtonDefaults.outlinedButtonColors(contentColor = DarkRed)
                                        ) {
                                            Text("Close app")
                                        }
                                    }
                                },
                                title = { Text("Startup error") },
                                text = {
                                    Column {
                                        // Capping the height at 300dp makes long logs scroll
                                        // inside the dialog instead of pushing the buttons out of
                                        // view.
                                        LazyColumn(modifier = Modifier.heightIn(max = 300.dp)) {
                                            items(startupLog.size) { index ->
                                                val line = startupLog[index]
                                                // Lines containing "ERROR:" are drawn in red, and
                                                // all other lines in white at 70% opacity.
                                                val isError = line.contains("ERROR:")
                                                Text(
                                                    text = line,
                                                    modifier = Modifier.padding(vertical = 1.dp),
                                                    color = if (isError) Color(0xFFFF4444) else Color.White.copy(alpha = 0.7f),
                                                    fontSize = 11.sp,
                                                    fontFamily = FontFamily.Monospace,
                                                    lineHeight = 15.sp
                                                )
                                            }
                                        }
                                    }
                                },
                                containerColor = Color(0xFF141C2E)
                            )
                        }
                    }
                } else {
                    Box(
                        modifier = Modifier
                            .fillMaxSize()
                            .systemBarsPadding()
                    ) {
                        // Box children draw in order, so each later overlay (language dialog, lock
                        // screen, banner, update gate) sits above the nav host and above the
                        // overlays before it.
                        AppNavHost()
                        LanguageDetectorDialog()
                        // Inactivity Lock: drawn on top of everything when locked
                        val isLocked by InactivityTracker.isLocked.collectAsState()
                        if (isLocked) {
                            // The screen stays composed while isLocked is true; the lambda passed
                            // to it calls InactivityTracker.unlock.
                            VerifyIdentityScreen {
                                InactivityTracker.unlock()
                            }
                        }
                        // In-app banner overlay, sopra il contenuto.
                        InAppBannerHost()

                        // Aggiornamento app: UI del gate + controllo one-shot all'avvio.
                        AppUpdateGate.Ui()
                        // Keyed on Unit, so the check runs once each time this branch enters
                        // composition. It runs again if the app goes back to the splash and
                        // returns, or if the activity is recreated.
                        LaunchedEffect(Unit) {
                            AppUpdateGate.check(applicationContext)
                        }
                    }
                }
            }
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // setIntent makes later reads of intent return this newer intent instead of the one that
        // launched the activity.
        setIntent(intent)
        handleNotificationIntent(intent)
    }

    private fun handleNotificationIntent(intent: Intent?) {
        // Only intents with open_chat set to true are handled; a null intent or a missing extra
        // does nothing.
        if (intent?.getBooleanExtra("open_chat", false) == true) {
            val room = intent.getStringExtra("room")
            // A missing profileId extra reads as -1, which is mapped to null, so
            // NotificationNavigator receives either a real id or null; room can also be null if
            // its extra is absent.
            val pid = intent.getIntExtra("profileId", -1).takeIf { it != -1 }
            NotificationNavigator.request(room, pid)
        }
    }

    override fun onResume() {
        super.onResume()
        // Applied on every resume, so the setting is applied again each time the activity returns
        // to the foreground.
        ScreenSecurity.apply(this)
    }

    override fun dispatchTouchEvent(ev: MotionEvent?): Boolean {
        // Called before super, so each touch is reported even when a child view consumes the
        // event.
        InactivityTracker.onUserInteraction()
        return super.dispatchTouchEvent(ev)
    }

    override fun onPause() {
        super.onPause()
        // A new SecureStorageManager is created on each pause.
        val secureStorage = SecureStorageManager(this)
        // profileId is null when there is no active account, and it is passed to the storage
        // lookups as is.
        val profileId = SessionManager.activeAccount?.profileid
        // With never-ask-again enabled for this profile, pausing never locks the app.
        if (secureStorage.isNeverAskAgainEnabled(profileId)) {
            return
        }
        val timeout = secureStorage.getInactivityTimeout(profileId)

        // Check if "Lock on close" (-1) is requested
        if (timeout == -1 && InactivityTracker.isAuthenticated && secureStorage.hasAnyAccount()) {
            InactivityTracker.lock()
        }
    }

}
