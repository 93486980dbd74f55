/*
 * Ensures an account's MQTT connection, substituting an empty token and profile id 0 when those
 * fields are null.
 */
package com.calvenix.app

import com.calvenix.app.service.MqttConnectionManager
import com.calvenix.shared.model.AccountData

internal suspend fun ensureAccountConnected(account: AccountData){
    MqttConnectionManager.ensureConnected(
        username   = account.username,
        token      = account.tokenuuid ?: "",
        profileId  = account.profileid ?: 0
    )
}
