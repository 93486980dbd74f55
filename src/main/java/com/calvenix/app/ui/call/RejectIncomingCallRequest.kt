package com.calvenix.app.ui.call

/**
 * Reports the rejection of the current incoming call to the backend.
 */
suspend fun CallViewModel.rejectIncomingCallRequest(current: CallUiState) {
    // With no call id there is nothing to reject, so the backend is never contacted.
    val callId = current.callId ?: return
    apiClient.updateCall(token, callId, "reject")
}
