package com.calvenix.app.ui.main

import com.calvenix.network.CalvenixApiClient
import com.calvenix.network.CalvenixContact

// The returned Result is discarded, so failures are ignored.
internal suspend fun updateContactBlob(apiClient: CalvenixApiClient, tokenuuid: String, contact: CalvenixContact, blob: String) {
  // Only the contact's id is sent, not its other fields.
  apiClient.updateContactEncryptedData(tokenuuid, contact.id, blob)
}
