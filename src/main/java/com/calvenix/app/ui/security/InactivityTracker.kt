/*
 * Holds an app-wide lock flag as a StateFlow the UI can watch, and decides when to raise it.
 * startTracking runs a once-a-second timer that compares the time since lastInteractionTime with
 * the active profile's timeout in minutes. onUserInteraction refreshes that time while the user is
 * authenticated, and onScreenUnlocked locks at once when the timeout is -1. Locking requires an
 * authenticated session, a profile without never-ask-again enabled, and at least one stored
 * account. unlock clears the flag and restarts the idle clock, and reset returns everything to the
 * startup state.
 */
package com.calvenix.app.ui.security

import android.content.Context
import com.calvenix.app.SessionManager
import com.calvenix.crypto.SecureStorageManager
import java.util.Timer
import kotlin.concurrent.timerTask
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

object InactivityTracker {
    /**
     * Only this object writes the flag; callers observe it through the read-only isLocked.
     */
    private val _isLocked = MutableStateFlow(false)
    val isLocked: StateFlow<Boolean> = _isLocked.asStateFlow()
    
    /**
     * Volatile because the timer thread reads it while other threads write it; setting it to false
     * leaves isInitialStartup unchanged.
     */
    @Volatile
    var isAuthenticated = false
        set(value) {
            field = value
            if (value) {
                // Once authenticated, the app is no longer in its initial startup.
                isInitialStartup = false
            }
        }

    
    @Volatile
    var lastInteractionTime = System.currentTimeMillis()
    private var timer: Timer? = null

    // True until the first successful authentication or unlock.
    @Volatile
    var isInitialStartup = true

    fun onUserInteraction() {
        // Interactions before authentication are ignored, so the idle clock only moves while
        // signed in.
        if (!isAuthenticated) return
        lastInteractionTime = System.currentTimeMillis()
    }

    fun startTracking(context: Context) {
        val storageManager = SecureStorageManager(context)
        // Cancels any earlier timer so repeated calls do not stack several checkers.
        timer?.cancel()
        timer = Timer()
        // The first check runs after 1 s and then every 1 s on the Timer's own background thread.
        timer?.scheduleAtFixedRate(timerTask {
            if (!isAuthenticated) return@timerTask
            val profileId = SessionManager.activeAccount?.profileid
            if (storageManager.isNeverAskAgainEnabled(profileId)) return@timerTask
            val timeoutMinutes = storageManager.getInactivityTimeout(profileId)
            // -1 means "lock instantly" (handled on screen unlock); zero or less disables the timer.
            if (timeoutMinutes == -1 || timeoutMinutes <= 0) return@timerTask

            // Example: a timeout of 5 gives 5 * 60 * 1000 = 300000 ms, so the lock fires once idle
            // time exceeds 300 s.
            val timeoutMillis = timeoutMinutes * 60 * 1000L
            val currentTime = System.currentTimeMillis()
            if (currentTime - lastInteractionTime > timeoutMillis) {
                // Only moves the flag from false to true, so later ticks do not re-emit, and it
                // never locks when no account is stored.
                if (storageManager.hasAnyAccount() && !_isLocked.value) {
                    _isLocked.value = true
                }
            }
        }, 1000, 1000)
    }

    fun onScreenUnlocked(context: Context) {
        if (!isAuthenticated) return
        val storageManager = SecureStorageManager(context)
        val profileId = SessionManager.activeAccount?.profileid
        if (storageManager.isNeverAskAgainEnabled(profileId)) return
        val timeoutMinutes = storageManager.getInactivityTimeout(profileId)
        // -1 = lock immediately on every unlock regardless of elapsed time.
        if (timeoutMinutes == -1) {
            if (storageManager.hasAnyAccount() && !_isLocked.value) {
                _isLocked.value = true
            }
        }
    }

    /**
     * Clears the lock state and refreshes the interaction time.
     */
    fun unlock() {
        _isLocked.value = false
        isInitialStartup = false
        lastInteractionTime = System.currentTimeMillis()
    }

    /** Force the lock overlay visible. */
    fun lock() {
        _isLocked.value = true
    }

    fun reset() {
        // Assigning false does not touch isInitialStartup in the setter, so it is restored
        // explicitly on the next line.
        isAuthenticated = false
        isInitialStartup = true
        _isLocked.value = false
        lastInteractionTime = System.currentTimeMillis()
    }
}
