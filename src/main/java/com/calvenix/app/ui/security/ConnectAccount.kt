/*
 * Starts an account's connection, passing an empty token and profile 0 when either is null.
 */
package com.calvenix.app.ui.security

import com.calvenix.app.service.MqttConnectionManager
import com.calvenix.shared.model.AccountData

internal suspend fun connectAccount(account: AccountData) {
    MqttConnectionManager.ensureConnected(account.username, account.tokenuuid ?: "", account.profileid ?: 0)
}
