/*
 * Accepts an incoming call for a CallViewModel: an optional short wait, a broker connection check,
 * then an MQTT "accept" signal and a REST "answer" update. If the connection check fails, the call
 * ends locally through _uiState and cleanup, and nothing is signalled.
 */
package com.calvenix.app.ui.call

import com.calvenix.app.service.CallFlowLogger
import com.calvenix.app.ui.locales.CalvenixLocaleManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.json.JSONObject

/** Wait briefly (if not yet subscribed) + publish "accept" + mark the call answered via REST. */
internal suspend fun CallViewModel.runAcceptCall(
  scope: CoroutineScope,
  alreadySubscribed: Boolean,
  room: String,
  callId: Int,
) {
  if (!alreadySubscribed) {
    // The 400 ms pause runs only on the not-yet-subscribed path; an already subscribed caller goes
    // straight to the connection check.
    delay(400)
  }
  // Without a broker connection the "accept" can't reach the caller, so end the call.
  if (!ensureMqttConnected()) {
    CallFlowLogger.log("CallVM", "acceptCall", "ABORT — MQTT not connected, cannot accept")
    addDebugStep("✗ Can't reach the server — call aborted")
    waitingOfferTimeoutJob?.cancel()
    val s = _uiState.value
    // copy keeps every other field, and the message falls back to the English text when appContext
    // is null.
    _uiState.value =
      s.copy(
        state = CallState.ENDED,
        errorMsg =
          appContext?.let { CalvenixLocaleManager.getZString(it, "CALL_END_NO_SERVER", "Couldn't reach the server") }
            ?: "Couldn't reach the server",
      )
    cleanup()
    return
  }
  val acceptPayload =
    JSONObject().apply {
      put("senderId", myProfileId)
      put("callId", callId)
    }
  publishCallSignal(room, "accept", acceptPayload)
  CallFlowLogger.log("CallVM", "acceptCall", "ACCEPT published to call/$room/accept")
  // The REST update is launched on IO and not awaited, so this function returns once the signal is
  // published.
  scope.launch(Dispatchers.IO) {
    CallFlowLogger.log("CallVM", "acceptCall", "PUT /calls action=answer", "callId" to callId)
    apiClient.updateCall(token, callId, "answer")
  }
}
