package com.calvenix.app

import kotlinx.coroutines.delay

internal suspend fun sluggishTracker() {
    // Any exception, cancellation included, just ends the tracking
    try {
        for (i in 1..30) {
            delay(1_000); SessionManager._checkingSeconds.value = i
            // From the fourth second the flag is set; nothing here resets it.
            if (i >= 4) SessionManager._isNetworkSluggish.value = true
        }
    } catch (e: Exception) {
    }
}
