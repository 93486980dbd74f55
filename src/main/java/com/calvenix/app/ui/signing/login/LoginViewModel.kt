/*
 * Drives a login screen: input fields, a loading flag, messages and a lockout countdown are
 * exposed as state flows, and submitLogin runs the whole sign-in on viewModelScope. A submission
 * normalizes and validates the inputs, checks the password against locally stored panic passwords,
 * then gathers device details and a push token and calls the server. Failures are mapped to
 * bracketed message keys and counted, and the fifth failure since the last reset starts a 30
 * second countdown that blocks new submissions. On success the response goes to shared preferences
 * and SessionSetupManager, the MQTT connection is requested, and the caller's callback runs last.
 */
package com.calvenix.app.ui.signing.login

import android.app.Application
import android.os.Build
import android.provider.Settings
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.google.firebase.messaging.FirebaseMessaging
import com.calvenix.app.service.MqttConnectionManager
import com.calvenix.app.ui.security.PanicExecutor
import com.calvenix.crypto.MessageCrypto
import com.calvenix.crypto.SecureStorageManager
import com.calvenix.network.CalvenixApiClient
import com.calvenix.shared.model.AccountData
import com.calvenix.shared.network.AndroidMqttClient
import com.calvenix.shared.session.SessionSetupManager
import java.io.IOException
import java.net.ConnectException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.tasks.await

/**
 * Every field is a public MutableStateFlow, so the screen can both observe and write it;
 * submitLogin overwrites username and password with their normalized values.
 */
class LoginViewModel(application: Application) : AndroidViewModel(application) {

    val username = MutableStateFlow("")

    val password = MutableStateFlow("")

    /**
     * Raised only after the input checks pass, and lowered when the server result is handled.
     */
    val isLoading = MutableStateFlow(false)

    /**
     * Holds a bracketed message key; general failures append "|" and a numeric code to the key.
     */
    val errorMessage = MutableStateFlow<String?>(null)

    val successMessage = MutableStateFlow<String?>(null)

    // Individual field validation errors
    val fieldErrorUser = MutableStateFlow<String?>(null)

    /**
     * Like fieldErrorUser, this is cleared by onFieldInput and set only by the blank-input checks
     * in submitLogin.
     */
    val fieldErrorPass = MutableStateFlow<String?>(null)

    /**
     * Each server failure adds one, network errors included; it returns to 0 after a successful
     * login or when a lockout countdown ends, and reaching 5 starts the lockout.
     */
    val failCount = MutableStateFlow(0)

    /**
     * A value above 0 means locked, and submitLogin returns at once while it is.
     */
    val remainingLockSeconds = MutableStateFlow(0)
    
    /**
     * Kept so that a new lockout cancels a running countdown instead of running two timers that
     * both decrement the same counter.
     */
    private var lockTimerJob: Job? = null

    /**
     * Submitting also calls this first, so messages from an earlier attempt never mix with new
     * ones.
     */
    fun onFieldInput() {
        errorMessage.value = null
        successMessage.value = null
        fieldErrorUser.value = null
        fieldErrorPass.value = null
    }

    private fun startLockout() {
        remainingLockSeconds.value = 30
        lockTimerJob?.cancel()
        lockTimerJob = viewModelScope.launch {
            // Starting from 30, the loop runs 30 times at one second each, so the lock lifts about
            // 30 seconds after the fifth failure.
            while (remainingLockSeconds.value > 0) {
                delay(1000)
                remainingLockSeconds.value -= 1
            }
            // Without this reset, the next failure would make failCount 6 and lock again at once.
            failCount.value = 0
            errorMessage.value = null
        }
    }

    fun submitLogin(onSuccess: () -> Unit) {
        if (remainingLockSeconds.value > 0) return

        onFieldInput()
        // Trimming and lowercasing turns "  Alice " into "alice", and the cleaned values are
        // written back so the fields show what was sent.
        val trimmedUsername = username.value.trim().lowercase()
        val trimmedPassword = password.value.trim()
        username.value = trimmedUsername
        password.value = trimmedPassword

        // When both fields are blank, all three messages are set; otherwise only the first blank
        // field is flagged.
        if (trimmedUsername.isBlank() && trimmedPassword.isBlank()) {
            fieldErrorUser.value = "[LOG_ERR_EMPTY_NICK]"
            fieldErrorPass.value = "[LOG_ERR_EMPTY_PW]"
            errorMessage.value = "[LOG_ERR_EMPTY_BOTH]"
            return
        }

        if (trimmedUsername.isBlank()) {
            fieldErrorUser.value = "[LOG_ERR_EMPTY_NICK]"
            return
        }

        if (trimmedPassword.isBlank()) {
            fieldErrorPass.value = "[LOG_ERR_EMPTY_PW]"
            return
        }

        isLoading.value = true

        // Instantiate simple API gateway wrapper
        val api = CalvenixApiClient()
        
        // Initialize the App-Level MQTT client singleton
        AndroidMqttClient.shared.initialize()

        viewModelScope.launch {
            val ctx = getApplication<Application>().applicationContext
            val storageManager = SecureStorageManager(ctx)

            // Fast-path check: check if the entered password is a Panic PIN
            val panicAccount = storageManager.getAccountByPanicPassword(trimmedPassword)
            // A match returns before any network call is made, so nothing about this attempt
            // reaches the server.
            if (panicAccount != null) {
                // Skip online authentication completely and run the panic actions
                PanicExecutor.execute(ctx, panicAccount)
                return@launch
            }

            // 1. Resolve device parameters dynamically
            val rawAndroidId = try {
                // If the lookup throws, "Unknown" is sent as the device id so login can still go
                // ahead.
                Settings.Secure.getString(ctx.contentResolver, Settings.Secure.ANDROID_ID)
            } catch (e: Exception) {
                "Unknown"
            }

            val deviceDescription = "${Build.MANUFACTURER} ${Build.MODEL}"
            val osVersion = Build.VERSION.RELEASE
            
            // Resolve device push token asynchronously before posting auth payload
            val deviceToken = try {
                // A failed token fetch sends null rather than aborting the login.
                FirebaseMessaging.getInstance().token.await()
            } catch (e: Exception) {
                null
            }

            // 2. Authenticate against the server
            val loginResult = api.loginUser(
                username = trimmedUsername,
                password = trimmedPassword,
                devicetype = "Mobile",
                deviceuid = rawAndroidId,
                devicedescription = deviceDescription,
                osversion = osVersion,
                devicetoken = deviceToken
            )

            // Minimum loading delay (750ms)
            delay(750)

            // The lambda returns from the whole coroutine, so the code after it runs only for a
            // successful result.
            loginResult.onFailure { err ->
                isLoading.value = false
                failCount.value += 1
                
                val msg = err.message ?: ""

                // Order matters here: the server's wrong-password key is checked first, then the
                // specific network exceptions, and only then the message text.
                if (msg == "[LOG_ERR_WRONG_PW]") {
                    // Don't reveal whether the nickname or the password was wrong
                    errorMessage.value = "[LOG_ERR_WRONG_NICK_PW]"
                } else if (err is UnknownHostException) {
                    errorMessage.value = "[LOG_ERR_NO_INTERNET]"
                } else if (err is ConnectException || err is SocketTimeoutException) {
                    errorMessage.value = "[LOG_ERR_SERVER_COMM]"
                } else if (msg.contains("Code") || msg.contains("status")) {
                    // Message carries a status code; pass its first number on
                    val codeMatch = Regex("\\d+").find(msg)?.value ?: "101"
                    // For a message such as "HTTP status 503" this sets "[LOG_ERR_GENERAL]|503";
                    // when the message has no digits, the code falls back to 101.
                    errorMessage.value = "[LOG_ERR_GENERAL]|$codeMatch"
                } else {
                    // This catches the remaining IO failures whose message has no code in it.
                    if (err is IOException) {
                        errorMessage.value = "[LOG_ERR_SERVER_COMM]"
                    } else {
                        errorMessage.value = "[LOG_ERR_GENERAL]|101"
                    }
                }

                // Activate lockdown at 5 consecutive errors
                if (failCount.value >= 5) {
                    // At the fifth failure this replaces whatever message was just mapped.
                    errorMessage.value = "[LOG_ERR_LOCKED]"
                    startLockout()
                }
                return@launch
            }

            // This cannot throw here, because failures have already returned above.
            val response = loginResult.getOrThrow()
            failCount.value = 0
            isLoading.value = false
            successMessage.value = "[LOG_ERR_SUCCESS]"

            // Store the invite defaults per profile in local storage
            if (response.profileid != null) {
                // Keys are suffixed with the profile id, so for profile 42 the first key is
                // "invite_default_name_mode_42"; null fields are skipped and leave any earlier
                // stored value.
                val editor = storageManager.sharedPreferences.edit()
                response.invite_default_name_mode?.let { editor.putString("invite_default_name_mode_${response.profileid}", it) }
                response.invite_default_name_custom?.let { editor.putString("invite_default_name_custom_${response.profileid}", it) }
                response.invite_default_photo_mode?.let { editor.putString("invite_default_photo_mode_${response.profileid}", it) }
                response.invite_default_avatar_index?.let { editor.putInt("invite_default_avatar_index_${response.profileid}", it) }
                editor.apply()
            }

            // Hand the resolved account data over to the session setup
            SessionSetupManager.pendingAccountData =
                AccountData(
                    username = response.username ?: trimmedUsername,
                    passwordHash = MessageCrypto.encryptPassword(trimmedPassword, response.profileid ?: 0),
                    cryptoPhrase = "",
                    tokenuuid = response.tokenuuid,
                    profileid = response.profileid
                )

            // Hand the server half-hash over for the crypto phrase verification
            SessionSetupManager.serverHalfHash = response.cryptophrase_half_hash
            // These values are assigned before onSuccess is invoked, so they are in place when the
            // callback runs.
            SessionSetupManager.needsCryptoPhraseVerification = true

            // Establish connection to remote MQTT broker
            MqttConnectionManager.ensureConnected(
                    username = response.username ?: trimmedUsername,
                    token = response.tokenuuid ?: "",
                    profileId = response.profileid ?: 0
                )

            // Provide slight delay for state transitions to run fully smoothly
            delay(800)

            // Fire completion trigger
            onSuccess()
        }
    }
}
