package com.calvenix.app.ui.call

import com.calvenix.app.service.CallFlowLogger
import kotlinx.coroutines.delay
import org.json.JSONObject

/**
 * Sends ping, waits for pong. If no pong after reping attempts,
 * proceeds to send invite anyway (callee might be woken by FCM).
 */
private suspend fun CallViewModel.pingUntilPong(room: String, payload: JSONObject) {
    var pingElapsed = 0
    val maxPingWait = 5000L
    val rePingInterval = 2500L
    // Wait for pong or timeout
    while (pingElapsed < maxPingWait && _uiState.value.state == CallState.CHECKING) {
        // Each pass waits 2500 ms, then re-pings if the state is still CHECKING. With a 5000 ms
        // limit there are at most two passes, re-pinging at 2500 and 5000 ms. The loop stops early
        // once the state leaves CHECKING.
        delay(rePingInterval)
        pingElapsed += rePingInterval.toInt()

        // Re-ping if no response yet
        if (_uiState.value.state == CallState.CHECKING) {
            CallFlowLogger.log("CallVM", "startCall", "Re-ping (no pong yet)", "elapsedMs" to pingElapsed)
            publishCallSignal(room, "ping", payload)
        }
    }

    // If still CHECKING after timeout, proceed to invite anyway
    if (_uiState.value.state == CallState.CHECKING) {
        CallFlowLogger.log("CallVM", "startCall",
            "No pong after ${pingElapsed}ms — sending invite anyway (callee was FCM-woken)")
        // The invite goes out only if the state is still CHECKING after the wait.
        proceedToInvite()
    }
}
