package com.calvenix.app.ui.call

/** @param current the call state whose callId is ended. */
internal suspend fun CallViewModel.cancelCallRequest(current: CallUiState) {
  // Backend caller-cancel.
  val callId = current.callId ?: return
  // Cancelling uses the same "end" action as hanging up.
  apiClient.updateCall(token, callId, "end")
}
