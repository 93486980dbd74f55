/*
 * Keeps process-wide session state in one singleton: the active account, the profile photo URL,
 * and the status flows that the startup screen observes. init runs once per process. It hooks MQTT
 * session-invalidation and remote-wipe handling, starts the startup check on IO, schedules a
 * 20-hour periodic task and registers a connectivity callback. checkAllTokens verifies every
 * stored account token with the server, deletes accounts the server rejects and refreshes
 * per-profile settings. It then either shows the offline state with a bounded auto-retry, or
 * connects MQTT and chooses between auto-login and locking. logout and logoutFullClear reset the
 * session and relaunch MainActivity in a fresh task.
 */
package com.calvenix.app

import android.content.Context
import android.content.Intent
import com.calvenix.app.service.MqttConnectionManager
import com.calvenix.app.ui.security.InactivityTracker
import com.calvenix.crypto.SecureStorageManager
import com.calvenix.network.CalvenixApiClient
import com.calvenix.network.CalvenixLogger
import com.calvenix.shared.model.AccountData
import com.calvenix.shared.network.AndroidMqttClient
import com.calvenix.shared.network.ConnectionState
import com.calvenix.app.service.MqttEvent
import com.calvenix.app.service.MqttEventBus
import java.util.Timer
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * SessionManager — tracks the active logged-in AccountData.
 * All screens observe [activeAccountFlow] to get live account state.
 */
object SessionManager {

    /**
     * Log tag shared by this object and by SessionNetworkCallback, which reads it from the
     * enclosing object.
     */
    private const val TAG = "CalvenixSessionManager"

    /**
     * Every write goes through setActiveAccount, so each change of account is also logged.
     */
    private val _activeAccount = MutableStateFlow<AccountData?>(null)
    val activeAccountFlow: StateFlow<AccountData?> = _activeAccount.asStateFlow()

    /**
     * Plain snapshot read that does not suspend; checkAllTokens uses it to compare the live
     * account against each verified or deleted stored account.
     */
    val activeAccount: AccountData?
        get() = _activeAccount.value

    /**
     * Passing null is how logout clears the session; the log line records the profile id and
     * username, or notes the clear.
     */
    fun setActiveAccount(account: AccountData?) {
        _activeAccount.value = account
        CalvenixLogger.i("Session", if (account != null) "active account → profileId=${account.profileid} user=${account.username}" else "active account cleared (logout/lock)")
    }

    /**
     * Written by setProfilePhotoUrl and also directly by checkAllTokens after a successful token
     * verification.
     */
    private val _profilePhotoUrl = MutableStateFlow<String?>(null)
    val profilePhotoUrl: StateFlow<String?> = _profilePhotoUrl.asStateFlow()

    fun setProfilePhotoUrl(url: String?) {
        _profilePhotoUrl.value = url
    }

    /**
     * One API client shared by every verification; it is internal so other classes in the module
     * can reuse it.
     */
    internal val apiClient = CalvenixApiClient()
    /**
     * The MQTT wipe and invalidation handlers post through this main-looper handler, so storage
     * clearing, logout and activity launches run on the main thread.
     */
    internal val mainHandler = android.os.Handler(android.os.Looper.getMainLooper())

    // Whether the startup check is in progress
    private val _isChecking = MutableStateFlow(true)
    /**
     * Starts true so the splash shows "checking" from the first frame; checkAllTokens sets it
     * false when done, but keeps it true in the offline case.
     */
    val isChecking: StateFlow<Boolean> = _isChecking.asStateFlow()

    // Whether we detected no internet during startup
    private val _isOffline = MutableStateFlow(false)
    /**
     * Set true only at the end of checkAllTokens after a network error during initial startup; the
     * network callback, the auto-retry loop and retryStartupCheck clear it.
     */
    val isOffline: StateFlow<Boolean> = _isOffline.asStateFlow()

    // How many seconds the checking has been going on for
    internal val _checkingSeconds = MutableStateFlow(0)
    /**
     * Reset to 0 before and after each token check; sluggishTracker runs in a separate coroutine
     * during that window.
     */
    val checkingSeconds: StateFlow<Int> = _checkingSeconds.asStateFlow()

    // Whether the network is slow
    internal val _isNetworkSluggish = MutableStateFlow(false)
    /**
     * Forced back to false whenever the sluggish tracker is cancelled, so a stale "slow network"
     * hint never outlives a check.
     */
    val isNetworkSluggish: StateFlow<Boolean> = _isNetworkSluggish.asStateFlow()

    // Status message for detailed UI
    private val _statusMessage = MutableStateFlow("Initializing...")
    /**
     * Each setStatus call also appends to the startup log, so the screen text and the log stay in
     * step.
     */
    val statusMessage: StateFlow<String> = _statusMessage.asStateFlow()

    // Error message for debugging
    private val _errorMessage = MutableStateFlow<String?>(null)
    /**
     * Holds only the latest error as "function: message"; clearError and the start of each check
     * reset it.
     */
    val errorMessage: StateFlow<String?> = _errorMessage.asStateFlow()

    // Startup log - shows what's happening step by step
    private val _startupLog = MutableStateFlow<List<String>>(emptyList())
    /**
     * Grows by one entry per status or log call; retryStartupCheck empties it, but checkAllTokens
     * appends to what is already there.
     */
    val startupLog: StateFlow<List<String>> = _startupLog.asStateFlow()

    // Start time for elapsed calculation
    private var _startupStartTime: Long = 0

    /**
     * Updates the visible status and records the same text in the timestamped log.
     */
    fun setStatus(msg: String) {
        _statusMessage.value = msg
        addLog(msg)
    }

    private fun addLog(msg: String) {
        // Elapsed time is measured from the last checkAllTokens start; before any check it stays
        // 0, so early entries read T+0ms.
        val elapsed = if (_startupStartTime > 0) {
            System.currentTimeMillis() - _startupStartTime
        } else {
            0L
        }
        // For example, a start at 1000 ms and a current time of 1350 ms produce "T+350ms: msg".
        val entry = "T+${elapsed}ms: $msg"
        // A new list is assigned rather than mutating the old one, so the StateFlow sees an
        // unequal value and emits it.
        _startupLog.value = _startupLog.value + entry
        CalvenixLogger.d(TAG, "[STATUS] $entry")
    }

    /**
     * For example, setError("verifyToken", "timeout") stores "verifyToken: timeout" and logs
     * "ERROR: verifyToken: timeout".
     */
    private fun setError(func: String, error: String) {
        val msg = "$func: $error"
        _errorMessage.value = msg
        addLog("ERROR: $msg")
    }

    fun clearError() {
        _errorMessage.value = null
    }

    // Periodic check every 20 hours
    private var periodicTimer: Timer? = null

    /**
     * Guards init so the callbacks, the timer and the network callback are set up only once per
     * process.
     */
    private var isInitialized = false
    
    fun init(context: Context) {
        // Start time handed to startupCheck so its timing shares the same zero as this call.
        val t0 = System.currentTimeMillis()
        CalvenixLogger.d(TAG, "[STARTUP T+0ms] init called (isInitialized=$isInitialized)")
        
        // Repeat calls return here without touching any existing registration.
        if (isInitialized) {
            CalvenixLogger.d(TAG, "[STARTUP] Already initialized, skipping")
            return
        }
        isInitialized = true

        // Register session invalidation callback
        val onInvalidated: () -> Unit = {
            mainHandler.post {
                // onSessionInvalidated runs inside a main-dispatcher coroutine that is posted
                // through the main handler.
                CoroutineScope(Dispatchers.Main).launch {
                    onSessionInvalidated(context)
                }
            }
        }
        // Assigning replaces any handler previously set on the shared client.
        AndroidMqttClient.shared.onSessionInvalidated = onInvalidated

        // Register remote wipe callback - silently clears data
        val onRemoteWipe: () -> Unit = {
            mainHandler.post {
                CalvenixLogger.d(TAG, "MQTT remote wipe triggered silently")
                // Accounts are cleared before logout, so the relaunched MainActivity starts with
                // no stored accounts.
                val storage = SecureStorageManager(context)
                storage.clearAllAccounts()
                logout(context)
            }
        }
        // Both handlers are kept as lambdas so the event-bus collector below can reuse them
        // unchanged.
        AndroidMqttClient.shared.onRemoteWipeTriggered = onRemoteWipe

        // MqttConnectionManager and CalvenixConnectionService replace both callbacks with
        // MqttEventBus events once they wire the client, so the two actions also arrive here.
        CoroutineScope(Dispatchers.Default).launch {
            // This collector never completes by itself, so it lives as long as the process; any
            // event other than these two is ignored.
            MqttEventBus.events.collect { event ->
                when (event) {
                    MqttEvent.SessionInvalidated -> onInvalidated()
                    MqttEvent.RemoteWipe -> onRemoteWipe()
                    else -> {}
                }
            }
        }

        // Run startup checks in background coroutine
        CoroutineScope(Dispatchers.IO).launch {
            // Runs off the main thread because the check involves network verification and delays.
            startupCheck(t0, context)
        }

        // Start periodic check every 20 hours (72,000,000 ms) - runs regardless of startup state
        periodicTimer?.cancel()
        // The timer's own thread runs PeriodicCheckTask; 72,000,000 ms equals 20 × 60 × 60 × 1000,
        // so the first run comes 20 hours after init.
        periodicTimer = Timer()
        periodicTimer?.scheduleAtFixedRate(
            PeriodicCheckTask(context),
            72_000_000L,  // initial delay: 20 hours
            72_000_000L   // period: 20 hours
        )

        // Register network callback
        registerNetworkCallback(context)
    }

    /**
     * Prevents a second registration; it stays false if registration threw.
     */
    private var isNetworkCallbackRegistered = false
    private var networkCallback: android.net.ConnectivityManager.NetworkCallback? = null

    /**
     * Keeps the context so it can re-run checkAllTokens when connectivity returns.
     */
    private class SessionNetworkCallback(private val context: Context) : android.net.ConnectivityManager.NetworkCallback() {
        override fun onAvailable(network: android.net.Network) {
            CalvenixLogger.d(TAG, "NetworkCallback.onAvailable triggered")
            // Acts only while the offline flag is set, so ordinary network switches do not trigger
            // a new token check.
            CoroutineScope(Dispatchers.Main).launch {
                if (_isOffline.value) {
                    CalvenixLogger.d(TAG, "Network came online - dismissing offline dialog")
                    _isOffline.value = false
                    checkAllTokens(context)
                }
            }
        }

        override fun onLost(network: android.net.Network) {
            CalvenixLogger.d(TAG, "NetworkCallback.onLost triggered")
            // While the auto-retry loop owns recovery, a lost network is left to that loop instead
            // of touching MQTT.
            if (offlineRetryRunning) {
                CalvenixLogger.d(TAG, "OfflineRetry is already running, no need to interrupt")
                return
            }
            // Disconnects only when the client is not already disconnected, avoiding a redundant
            // disconnect.
            if (AndroidMqttClient.shared.connectionState.value != ConnectionState.DISCONNECTED) {
                CalvenixLogger.d(TAG, "Disconnecting MQTT due to network loss")
                AndroidMqttClient.shared.disconnect()
            }
        }
    }

    /**
     * Listens for any network with the INTERNET capability; on failure the error is logged and the
     * flag stays false.
     */
    private fun registerNetworkCallback(context: Context) {
        if (isNetworkCallbackRegistered) return
        try {
            val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as android.net.ConnectivityManager
            val request = android.net.NetworkRequest.Builder()
                .addCapability(android.net.NetworkCapabilities.NET_CAPABILITY_INTERNET)
                .build()
            networkCallback = SessionNetworkCallback(context)
            connectivityManager.registerNetworkCallback(request, networkCallback!!)
            isNetworkCallbackRegistered = true
            CalvenixLogger.d(TAG, "ConnectivityManager network callback registered successfully")
        } catch (e: Exception) {
            CalvenixLogger.e(TAG, "Failed to register network callback", e)
        }
    }
    
    /**
     * Resets every startup flow and the log before launching, so the retry screen starts from a
     * clean state.
     */
    fun retryStartupCheck(context: Context) {
        CalvenixLogger.d(TAG, "retryStartupCheck called")
        _isOffline.value = false
        _isChecking.value = true
        _errorMessage.value = null
        _startupLog.value = emptyList()
        setStatus("Retrying connection...")
        CoroutineScope(Dispatchers.IO).launch {
            runRetryStartupCheck(context)
        }
    }

    /**
     * Volatile because the network callback thread reads it while IO coroutines write it.
     */
    @Volatile
    private var offlineRetryRunning = false

    /**
     * Background auto-retry logic launched in offline mode.
     * Pings every 5 seconds for a maximum of 20 seconds (4 attempts).
     * If successful, re-triggers startup checkAllTokens.
     */
    private fun startOfflineAutoRetry(context: Context) {
        // Keeps only one retry loop at a time; later calls return while one is running.
        if (offlineRetryRunning) return
        offlineRetryRunning = true
        CoroutineScope(Dispatchers.IO).launch {
            offlineAutoRetry(context)
        }
    }

    /**
     * With 4 attempts and a 5 s delay before each, probes happen about 5, 10, 15 and 20 s after
     * start; the loop also stops early once anything clears the offline flag.
     */
    private suspend fun offlineAutoRetry(context: Context) {
        var attempts = 0
        val maxAttempts = 4 // 20 seconds total

        while (attempts < maxAttempts && _isOffline.value) {
            delay(5000) // wait 5 seconds
            CalvenixLogger.d(TAG, "Auto-retry attempt ${attempts + 1}/$maxAttempts ...")

            // No active network counts as a used attempt, without spending time on a ping.
            if (!NetworkUtil.isNetworkAvailable(context)) {
                attempts++
                continue
            }

            // A failed ping Result becomes null and counts as a failed attempt; success needs the
            // pair's first value to be at least 1.
            val pingResult = NetworkUtil.pingCountWithLatency(2).getOrNull()
            if (pingResult != null && pingResult.first >= 1) {
                CalvenixLogger.d(TAG, "Auto-retry successful! Internet is back. Redirecting...")
                _isOffline.value = false
                // The token check runs inside this coroutine before the flag is cleared, so onLost
                // keeps deferring to this loop until the check finishes.
                checkAllTokens(context)
                offlineRetryRunning = false
                return
            }
            attempts++
        }

        CalvenixLogger.d(TAG, "Auto-retry failed after $maxAttempts attempts. Leaving user on offline screen.")
        // Reached after all attempts fail, or when the offline flag was cleared elsewhere; either
        // way a later offline state can start a new loop.
        offlineRetryRunning = false
    }
    
    /**
     * Check if an exception indicates a network connectivity issue.
     */
    private fun isNetworkError(throwable: Throwable?): Boolean {
        // No exception means no network problem, so such a result is never treated as offline.
        if (throwable == null) return false

        // A missing message becomes empty, which passes the IOException test below as a network
        // error.
        val message = throwable.message ?: ""

        // Specific network exceptions
        val isNetwork = when (throwable) {
            is java.net.UnknownHostException -> true
            is java.net.ConnectException -> true
            is java.net.SocketException -> true
            is java.net.SocketTimeoutException -> true
            is javax.net.ssl.SSLHandshakeException -> true
            is java.io.IOException ->
                // Generic IOException, but not from our HTTP layer
                !message.contains("Code") && !message.contains("status")
            else -> false
        }
        CalvenixLogger.d(TAG, "isNetworkError check: ${throwable.javaClass.name} -> $isNetwork")
        return isNetwork
    }

    /**
     * Check all stored tokens by verifying with server.
     */
    suspend fun checkAllTokens(context: Context) {
        // t0 serves both as the zero for log timestamps and as the reference for the minimum
        // splash time.
        val t0 = System.currentTimeMillis()
        _startupStartTime = t0
        _errorMessage.value = null
        if (_startupLog.value.isEmpty()) {
            _startupLog.value = emptyList()
        }
        
        // "Always" step by step - mostra step immediato all'inizio
        setStatus("Initializing...")
        CalvenixLogger.d(TAG, "[CHECK T+0ms] checkAllTokens started, isInitialStartup=${InactivityTracker.isInitialStartup}")
        
        // One storage instance serves the whole check, including deletes and the final account
        // lookup.
        val storageManager = SecureStorageManager(context)

        // Start sluggishness tracker
        _checkingSeconds.value = 0
        _isNetworkSluggish.value = false
        // The tracker is cancelled on both exit paths: the empty-account return and the finally
        // block.
        val sluggishJob = CoroutineScope(Dispatchers.Default).launch {
            sluggishTracker()
        }

        setStatus("Checking stored accounts...")
        
        // Check if there are any accounts
        val sharedPreferences = storageManager.getSharedPreferences()
        // Only account entries are counted: the store keeps each account under an account_pin_*,
        // account_pass_* or account_biometric key, beside settings in the same preferences.
        val allKeys = sharedPreferences.all.keys.filter {
            // For example, "account_pin_12" and "account_biometric" are counted, but
            // "invite_default_name_mode_12" is not.
            it.startsWith("account_pin_") || it.startsWith("account_pass_") || it == "account_biometric"
        }
        
        addLog("Found ${allKeys.size} stored account(s)")
        
        // On initial startup the splash stays visible; later checks leave the current value alone.
        if (InactivityTracker.isInitialStartup) {
            _isChecking.value = true
        }
        
        var activeAccountDeleted = false
        var networkErrorOccurred = false
        
        // With no accounts nothing is verified; if the check took 200 ms at initial startup, the
        // splash waits the remaining 1000 ms of the 1200 ms minimum.
        if (allKeys.isEmpty()) {
            setStatus("No accounts found")
            sluggishJob.cancel()
            _checkingSeconds.value = 0
            _isNetworkSluggish.value = false
            val elapsed = System.currentTimeMillis() - t0
            val minSplashTime = 1_200L
            if (elapsed < minSplashTime && InactivityTracker.isInitialStartup) {
                setStatus("Welcome to Calvenix")
                delay(minSplashTime - elapsed)
            }
            _isChecking.value = false
            _isOffline.value = false
            return
        }

        // The finally block stops sluggish tracking even if a key throws outside the inner catch
        // or the coroutine is cancelled.
        try {
            // Stops verifying further keys once a network error occurred
            for (key in allKeys) {
                // After the first network error the remaining keys are neither verified nor
                // deleted, so an outage cannot wipe accounts.
                if (networkErrorOccurred) {
                    CalvenixLogger.d(TAG, "Network error already occurred, skipping verification of key: $key")
                    break
                }

                val jsonString = sharedPreferences.getString(key, null)
                if (jsonString == null) {
                    CalvenixLogger.d(TAG, "Key $key returned null JSON string")
                    continue
                }

                try {
                    // A malformed JSON value throws here; the inner catch logs it and keeps the
                    // entry.
                    val json = org.json.JSONObject(jsonString)
                    val username = json.optString("username", "")
                    val tokenuuid = json.optString("tokenuuid", "")
                    
                    // Only the first 8 characters of the token reach the log.
                    CalvenixLogger.d(TAG, "Key $key: username=$username, tokenuuid=${tokenuuid.take(8)}…")

                    // The literal string "null" counts as a missing token, so such entries go to
                    // the delete branch below.
                    if (tokenuuid.isNotEmpty() && tokenuuid != "null") {
                        setStatus("Verifying device key...")
                        // A failed FCM token lookup still continues with verification
                        val fcmToken = try {
                            // Turns Firebase's callback-based token task into a suspend call; any
                            // failure yields null, and verification then sends an empty token.
                            suspendCancellableCoroutine<String?> { continuation ->
                                com.google.firebase.messaging.FirebaseMessaging.getInstance().token
                                    .addOnSuccessListener { token -> continuation.resume(token) }
                                    .addOnFailureListener { e -> continuation.resumeWithException(e) }
                            }
                        } catch (e: Exception) {
                            null
                        }

                        val verifyStartTime = System.currentTimeMillis()
                        // A 20 s timeout returns null, which becomes a SocketTimeoutException
                        // failure; isNetworkError treats that as a network error, so the account
                        // is kept.
                        val result = withTimeoutOrNull(20_000L) {
                            apiClient.verifyToken(tokenuuid, fcmToken ?: "")
                        } ?: Result.failure(java.net.SocketTimeoutException("Verification timed out (20s) — will retry"))

                        val verifyElapsed = System.currentTimeMillis() - verifyStartTime
                        addLog("verifyToken took ${verifyElapsed}ms, success=${result.isSuccess}")
                        
                        if (result.isFailure) {
                            val error = result.exceptionOrNull()
                            // Network failures keep the account and stop the loop; any other
                            // failure is taken as a rejected session and the entry is deleted.
                            if (isNetworkError(error)) {
                                val errorMsg = error?.message ?: "Network error"
                                setError("verifyToken", errorMsg)
                                setStatus("Connection error")
                                networkErrorOccurred = true
                            } else {
                                setStatus("Invalid session, cleaning up...")
                                addLog("Deleting invalid account: $key")
                                storageManager.deleteAccountByKey(key)
                                // A deleted entry counts as the active one if either the username
                                // or the token matches, which later forces logout.
                                if (activeAccount?.username == username || activeAccount?.tokenuuid == tokenuuid) {
                                    addLog("Active account was deleted")
                                    activeAccountDeleted = true
                                }
                            }
                        } else {
                            setStatus("Key verified")
                            
                            val authResponse = result.getOrNull()
                            val freshUsername = authResponse?.username
                            val freshProfileId = authResponse?.profileid

                            // Settings are refreshed only when the server returned both a
                            // non-empty username and a profile id.
                            if (authResponse != null && !freshUsername.isNullOrEmpty() && freshProfileId != null) {
                                storageManager.updateStoredUsername(freshProfileId, freshUsername)

                                // A rename applies to the live session only when the active
                                // account is the same profile, by copying it with the new name.
                                if (activeAccount?.profileid == freshProfileId) {
                                    if (activeAccount?.username != freshUsername) {
                                        addLog("Username changed to $freshUsername")
                                        setActiveAccount(activeAccount?.copy(username = freshUsername))
                                    }
                                }

                                // All per-profile settings go into one editor and are written with
                                // a single asynchronous apply.
                                val editor = storageManager.getSharedPreferences().edit()
                                // Optional invite defaults are written only when present, so
                                // earlier stored values survive a response that leaves them out.
                                authResponse.invite_default_name_mode?.let { 
                                    editor.putString("invite_default_name_mode_$freshProfileId", it) 
                                }
                                authResponse.invite_default_name_custom?.let { 
                                    editor.putString("invite_default_name_custom_$freshProfileId", it) 
                                }
                                authResponse.invite_default_photo_mode?.let { 
                                    editor.putString("invite_default_photo_mode_$freshProfileId", it) 
                                }
                                authResponse.invite_default_avatar_index?.let { 
                                    editor.putInt("invite_default_avatar_index_$freshProfileId", it) 
                                }
                                // Protector flags are always overwritten with the server's values,
                                // keyed by profile id.
                                editor.putBoolean("protector_clear_meta_data_photos_$freshProfileId", authResponse.protector_clear_meta_data_photos)
                                editor.putBoolean("protector_clear_meta_data_documents_$freshProfileId", authResponse.protector_clear_meta_data_documents)
                                editor.putBoolean("protector_deactivate_url_$freshProfileId", authResponse.protector_deactivate_url)
                                editor.putBoolean("protector_screen_capture_protection_$freshProfileId", authResponse.protector_screen_capture_protection)
                                editor.putString("profile_photo_url_$freshProfileId", authResponse.profile_photo_url)
                                editor.apply()

                                // Set profile photo URL in StateFlow to trigger UI updates
                                _profilePhotoUrl.value = authResponse.profile_photo_url
                            }
                        }
                    } else {
                        // An entry without a usable token cannot be verified, so it is removed
                        // without a server call.
                        addLog("Empty token for key $key, deleting")
                        storageManager.deleteAccountByKey(key)
                    }
                } catch (e: Exception) {
                    // A failure on one key is recorded and the loop moves on to the next key.
                    setError("checkAllTokens", "Error processing key $key: ${e.message}")
                    CalvenixLogger.e(TAG, "Error processing key $key", e)
                }
            }
        } finally {
            sluggishJob.cancel()
            _isNetworkSluggish.value = false
            _checkingSeconds.value = 0
        }

        // Re-read after deletions, so it reflects only the accounts that survived verification.
        val hasAccounts = storageManager.hasAnyAccount()
        CalvenixLogger.d(TAG, "Final state - networkErrorOccurred: $networkErrorOccurred, activeAccountDeleted: $activeAccountDeleted, hasAnyAccount: $hasAccounts")
        
        val elapsed = System.currentTimeMillis() - t0
        val minSplashTime = 1_200L
        
        addLog("Checks complete in ${elapsed}ms")
        
        // Same 1200 ms minimum as the empty case: a check of 900 ms at initial startup waits
        // another 300 ms.
        if (elapsed < minSplashTime && InactivityTracker.isInitialStartup) {
            setStatus("Almost ready...")
            addLog("Min splash wait: ${minSplashTime - elapsed}ms")
            delay(minSplashTime - elapsed)
        }
        
        // Only show offline dialog if we are still in initial startup, not after reconnect
        if (networkErrorOccurred && InactivityTracker.isInitialStartup) {
            setStatus("No internet connection")
            addLog("Showing offline dialog")
            _isChecking.value = true // Keep showing offline status
            _isOffline.value = true
            startOfflineAutoRetry(context)
            return
        }

        setStatus("Ready")
        addLog("Startup complete")
        
        // Connect MQTT with the logged in user before releasing the screen
        val activeSaved = if (hasAccounts) {
            val savedProfile = storageManager.getLastLoggedInProfileId()
            if (savedProfile != -1) storageManager.getAccountByProfileId(savedProfile) else storageManager.getAllAccounts().firstOrNull()
        } else null
        
        if (activeSaved != null) {
            // A missing profile id becomes 0 and a missing token becomes empty; both skip the MQTT
            // connection.
            val profileId = activeSaved.profileid ?: 0
            val tokenUuid = activeSaved.tokenuuid ?: ""
            if (profileId > 0 && tokenUuid.isNotEmpty()) {
                addLog("Connecting MQTT for profile $profileId...")
                com.calvenix.app.service.MqttConnectionManager.registerNetworkCallback(context)
                com.calvenix.app.service.MqttConnectionManager.ensureConnected(activeSaved.username, tokenUuid, profileId)
                addLog("MQTT connected!")
            }
        }
        
        // Short pause so "Ready" is visible before the checking screen is released.
        delay(300L) // final pause to show status
        _isChecking.value = false
        _isOffline.value = false
        
        // Auth check AFTER "Ready" state
        if (!networkErrorOccurred && InactivityTracker.isInitialStartup) {
            if (hasAccounts) {
                val lastProfileId = storageManager.getLastLoggedInProfileId()
                if (lastProfileId != -1) {
                    // Only profiles with Never Ask Again skip authentication; every other case
                    // locks the screen.
                    if (storageManager.isNeverAskAgainEnabled(lastProfileId)) {
                        val account = storageManager.getAccountByProfileId(lastProfileId)
                        if (account != null) {
                            CalvenixLogger.d(TAG, "Never Ask Again enabled for profile $lastProfileId, auto-logging in")
                            setActiveAccount(account)
                            InactivityTracker.isAuthenticated = true
                            InactivityTracker.unlock()
                            // The account connection runs in its own IO coroutine, so this
                            // function can finish without waiting for it.
                            CoroutineScope(Dispatchers.IO).launch {
                                ensureAccountConnected(account)
                            }
                        } else {
                            CalvenixLogger.d(TAG, "Startup check succeeded, locking screen for authentication")
                            InactivityTracker.isAuthenticated = false
                            InactivityTracker.lock()
                        }
                    } else {
                        CalvenixLogger.d(TAG, "Startup check succeeded, locking screen for authentication")
                        InactivityTracker.isAuthenticated = false
                        InactivityTracker.lock()
                    }
                }
            }
        }
        
        // Runs after any successful check, not just at startup, whenever the active account was
        // removed or no accounts remain.
        if (activeAccountDeleted || !hasAccounts) {
            CalvenixLogger.d(TAG, "No accounts left or active account deleted, calling logout")
            logout(context)
        }
    }

    /**
     * Logout: clear active account and navigate to MainActivity.
     */
    fun logout(context: Context) {
        // Stored accounts are kept; only the session, inactivity state, MQTT and the saved last
        // profile are reset.
        CalvenixLogger.d(TAG, "logout called")
        setActiveAccount(null)
        InactivityTracker.reset()
        MqttConnectionManager.disconnect()
        val storage = SecureStorageManager(context)
        // -1 makes the next check fall back to the first stored account instead of the previous
        // profile.
        storage.setLastLoggedInProfileId(-1)
        val intent = Intent(context, MainActivity::class.java).apply {
            // NEW_TASK allows the launch from a non-activity context, and CLEAR_TASK drops the
            // existing back stack.
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
        }
        context.startActivity(intent)
    }

    /**
     * Full clear: stop the connection service, wipe call data, delete the FCM token,
     * clear all accounts, then navigate to MainActivity.
     */
    fun logoutFullClear(context: Context) {
        // Like logout, but it also tears down the service, call data and push token, and then
        // deletes every stored account.
        CalvenixLogger.d(TAG, "logoutFullClear called")
        setActiveAccount(null)
        InactivityTracker.reset()
        MqttConnectionManager.disconnect()
        
        try {
            // Each teardown step has its own try, so a failure in one still lets the following
            // steps and the relaunch run.
            com.calvenix.app.service.CalvenixConnectionService.stop(context)
        } catch (e: Exception) {
            CalvenixLogger.e(TAG, "Failed to stop CalvenixConnectionService", e)
        }
        
        try {
            com.calvenix.shared.call.AndroidCallSignalingManager.shared.wipeCallData()
        } catch (e: Exception) {
            CalvenixLogger.e(TAG, "Failed to wipe call signaling data", e)
        }
        
        try {
            // Only exceptions thrown by the call itself are caught here; the task that deleteToken
            // returns is not awaited.
            com.google.firebase.messaging.FirebaseMessaging.getInstance().deleteToken()
        } catch (e: Exception) {
            CalvenixLogger.e(TAG, "Failed to delete FCM token", e)
        }
        
        val storage = SecureStorageManager(context)
        // All accounts are removed before the relaunch, so MainActivity starts with an empty
        // store.
        storage.clearAllAccounts()
        storage.setLastLoggedInProfileId(-1)
        val intent = Intent(context, MainActivity::class.java).apply {
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
        }
        context.startActivity(intent)
    }
}
