/*
 * Passes the trimmed nickname straight to the API client's username availability check.
 */
package com.calvenix.app.ui.main

import com.calvenix.network.CalvenixApiClient

private suspend fun checkNicknameAvailability(apiClient: CalvenixApiClient, trimmed: String) =
    apiClient.checkUsernameAvailability(trimmed)
