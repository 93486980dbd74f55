/*
 * Carries out a panic wipe for one account in a background coroutine and logs each step. When the
 * account has both a profile id and a token uuid, it publishes a remote_wipe control message over
 * MQTT if the profile has wiping others enabled. It then asks the server to destroy the profile
 * through the API client. Each network step catches its own exceptions, so a failure does not stop
 * later steps. Local accounts are then cleared and the session logged out on the main thread, even
 * when ids are missing or both network calls fail.
 */
package com.calvenix.app.ui.security

import android.content.Context
import android.util.Log
import com.calvenix.app.SessionManager
import com.calvenix.app.service.MqttConnectionManager
import com.calvenix.crypto.SecureStorageManager
import com.calvenix.network.CalvenixApiClient
import com.calvenix.shared.model.AccountData
import com.calvenix.shared.network.AndroidMqttClient
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

object PanicExecutor {
    private const val TAG = "PanicExecutor"

    fun execute(context: Context, account: AccountData) {
        Log.d(TAG, "execute triggered silently for profile ${account.profileid}")
        
        // A fresh unscoped coroutine on IO, so execute returns immediately and the work is not
        // cancelled with any screen.
        CoroutineScope(Dispatchers.IO).launch {
            val profileId = account.profileid
            val username = account.username
            val tokenUuid = account.tokenuuid
            val secureStorage = SecureStorageManager(context)
            // Read up front, before any local storage is cleared.
            val wipeOthers = secureStorage.isWipeOthersEnabled(profileId)

            if (profileId != null && tokenUuid != null) {
                // 1. MQTT remote wipe reconciliation
                if (wipeOthers) {
                    try {
                        val mqtt = AndroidMqttClient.shared
                        // A null username is sent as an empty string, and a connection failure
                        // falls into the catch below.
                        MqttConnectionManager.ensureConnected(username ?: "", tokenUuid, profileId)
                        val topic = "calvenix/profile/$profileId/control"
                        val payload = JSONObject().put("action", "remote_wipe").toString().toByteArray(Charsets.UTF_8)
                        mqtt.publish(topic, payload)
                        Log.d(TAG, "Remote wipe MQTT published successfully")
                    } catch (e: Exception) {
                        Log.e(TAG, "Failed to publish MQTT remote wipe", e)
                    }
                }

                // 2. Server API trigger panic destroy
                try {
                    val apiClient = CalvenixApiClient()
                    // The result is only logged; a failed result does not stop the local wipe.
                    val res = apiClient.triggerPanicDestroy(tokenUuid, profileId)
                    Log.d(TAG, "Server triggerPanicDestroy result: ${res.isSuccess}")
                } catch (e: Exception) {
                    Log.e(TAG, "Failed to call server panic destroy API", e)
                }
            }
            
            // 3. Clear local storage and log out on the main thread,
            // reusing the same storage instance as above.
            withContext(Dispatchers.Main) {
                secureStorage.clearAllAccounts()
                
                // Use SessionManager to clear the session
                SessionManager.logout(context)
            }
        }
    }

}
