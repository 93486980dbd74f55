package com.calvenix.app.ui.call

/** @param current the call state whose callId is ended. */
internal suspend fun CallViewModel.endCallRequest(current: CallUiState) {
  // Backend hang-up.
  val callId = current.callId ?: return
  // Without a callId no request is sent.
  apiClient.updateCall(token, callId, "end")
}
