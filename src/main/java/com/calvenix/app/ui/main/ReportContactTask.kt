/*
 * Sends a contact report, with room, reason and details, to the server.
 */
package com.calvenix.app.ui.main

import com.calvenix.network.CalvenixApiClient

class ReportContactTask(
    private val apiClient: CalvenixApiClient,
    private val token: String,
    private val contactId: Int,
    private val room: String,
    private val reason: String,
    private val details: String,
) {
    suspend fun execute() {
        // Whatever this call returns is not passed back; execute returns Unit.
        apiClient.reportContact(
            token,
            contactId,
            room,
            reason,
            details,
        )
    }
}
