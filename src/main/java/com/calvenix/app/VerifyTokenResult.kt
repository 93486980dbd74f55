package com.calvenix.app

import com.calvenix.network.CalvenixAuthResponse

/** Verifies the token through the API client. */
internal suspend fun verifyTokenResult(tokenuuid: String?, fcmToken: String?): Result<CalvenixAuthResponse> =
    SessionManager.apiClient.verifyToken(tokenuuid!!, fcmToken)
