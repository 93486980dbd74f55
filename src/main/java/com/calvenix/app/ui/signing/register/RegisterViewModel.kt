/*
 * Runs a three-step registration flow: nickname and password, then an encryption phrase, then a
 * preview step from which submitRegistration sends the account to the server. Each input lives in
 * a public MutableStateFlow that the UI fills through the setters. errorMessage holds either plain
 * text or a bracketed token with an optional "|" argument. Nickname availability is checked over
 * the network by triggerNicknameCheck, which is reached four ways: a 2-second debounce on
 * username, focus loss, an explicit request, and nextStep, which waits for the running check
 * before it advances. After a successful registration the account goes to SessionSetupManager and
 * an MQTT connection is started before onSuccess runs.
 */
package com.calvenix.app.ui.signing.register

import android.app.Application
import android.content.Context
import android.provider.Settings
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.google.firebase.messaging.FirebaseMessaging
import com.calvenix.app.service.MqttConnectionManager
import com.calvenix.app.ui.locales.CalvenixLocaleManager
import com.calvenix.crypto.MessageCrypto
import com.calvenix.network.CalvenixApiClient
import com.calvenix.shared.model.AccountData
import com.calvenix.shared.network.AndroidMqttClient
import com.calvenix.shared.session.SessionSetupManager
import java.security.MessageDigest
import kotlinx.coroutines.FlowPreview
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.debounce
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.launch

@OptIn(FlowPreview::class)
class RegisterViewModel(application: Application) : AndroidViewModel(application) {

    /**
     * Only nextStep and previousStep write the step. nextStep moves forward only after that step's
     * validation passes, and it does nothing on ACCOUNT_PREVIEW.
     */
    private val _currentStep = MutableStateFlow(RegisterStep.NICKNAME_PASSWORD)
    val currentStep: StateFlow<RegisterStep> = _currentStep.asStateFlow()

    // Accumulated state
    val username = MutableStateFlow("")
    /**
     * Values are stored as typed. Trimming happens only in nextStep and submitRegistration, so
     * outer spaces are removed before lengths are checked and before anything is sent.
     */
    val password = MutableStateFlow("")
    val pinValue = MutableStateFlow("")
    val cryptoPhrase = MutableStateFlow("")

    // Validation state
    val errorMessage = MutableStateFlow<String?>(null)
    val isLoading = MutableStateFlow(false)

    // Nickname availability state
    val isNicknameAvailable = MutableStateFlow<Boolean?>(null) // null = unchecked, true/false evaluated
    val nicknameValidationError = MutableStateFlow<String?>(null)
    /**
     * True only while a check coroutine waits for the server reply.
     */
    val isCheckingNickname = MutableStateFlow(false)

    /**
     * Lowercase name most recently sent for checking, so repeated triggers for the same name do
     * not send a second request. It is cleared to "" by setUsername and by a failed request so the
     * same name can be sent again.
     */
    private var lastCheckedUsername: String = ""
    /**
     * Only the newest check job is kept. nextStep joins it to read the result.
     */
    private var nicknameCheckJob: Job? = null

    init {
        // debounce emits a name only after 2000 ms with no further change, and
        // distinctUntilChanged drops a repeat of the last emitted name. Typing "abc" and then
        // quickly "abcd" therefore produces one check, for "abcd". The collector runs as long as
        // viewModelScope.
        viewModelScope.launch {
            @OptIn(kotlinx.coroutines.FlowPreview::class)
            username
                .debounce(2000L)
                .distinctUntilChanged()
                .collect { name ->
                    if (name.isNotBlank()) {
                        triggerNicknameCheck()
                    }
                }
        }
    }

    private val appContext get() = getApplication<Application>().applicationContext

    fun setUsername(input: String) {
        // Characters are tested before lowercasing, so "John.Doe" passes and is stored as
        // "john.doe". Any other character, such as a space, underscore or accented letter, rejects
        // the whole input and leaves username unchanged.
        val hasInvalidChars = input.any { it !in 'a'..'z' && it !in 'A'..'Z' && it !in '0'..'9' && it != '.' }
        if (hasInvalidChars) {
            errorMessage.value = "Only Latin characters, numbers, and periods are allowed (like Gmail)"
            return
        }
        if (input.length > 40) {
            errorMessage.value = "Nickname cannot exceed 40 characters"
            return
        }
        errorMessage.value = null
        username.value = input.lowercase()
        // Reset nickname check state to allow re-checking if text changes
        isNicknameAvailable.value = null
        nicknameValidationError.value = null
        isCheckingNickname.value = false
        // Without this reset, typing back to a name checked earlier would hit the equality guard
        // in triggerNicknameCheck and leave availability stuck at null.
        lastCheckedUsername = ""
    }

    fun setPassword(input: String) {
        // Codes 32..126 are printable ASCII, space included. A tab, newline or non-ASCII character
        // rejects the input, and either rejection keeps the previous password.
        val isAllowedChar = input.all { it.code in 32..126 }
        if (!isAllowedChar) {
            errorMessage.value = CalvenixLocaleManager.getZString(appContext, "REG_VM_ERR_LATIN", "Only Latin characters and symbols are allowed in the password")
            return
        }
        if (input.length > 64) {
            errorMessage.value = "Password cannot exceed 64 characters"
            return
        }
        errorMessage.value = null
        password.value = input
    }

    fun onUsernameLostFocus() {
        triggerNicknameCheck()
    }

    fun triggerNicknameCheck() {
        if (username.value.isBlank()) return
        
        val toCheck = username.value.lowercase()
        // The length range is checked locally, so a 2-letter name sets the field error and clears
        // availability without contacting the server.
        if (toCheck.length !in 3..40) {
            nicknameValidationError.value = CalvenixLocaleManager.getZString(appContext, "REG_NICK_LENGTH", "Nickname must be 3 to 40 characters.")
            isNicknameAvailable.value = null
            return
        }

        nicknameValidationError.value = null
        // Returns when this name was already sent, including while its request is still running,
        // so the earlier job and its result stand.
        if (toCheck == lastCheckedUsername) return
        lastCheckedUsername = toCheck
        isNicknameAvailable.value = null // Reset until check cycle completes

        nicknameCheckJob?.cancel()
        nicknameCheckJob = viewModelScope.launch {
            isCheckingNickname.value = true
            val apiClient = CalvenixApiClient()
            val result = apiClient.checkUsernameAvailability(toCheck)
            isCheckingNickname.value = false
            
            // A taken name sets the bracketed token in errorMessage, and an available name clears
            // errorMessage.
            if (result.isSuccess) {
                isNicknameAvailable.value = result.getOrNull()
                if (isNicknameAvailable.value == false) {
                    // Special token key matched on errorMessage display
                    errorMessage.value = "[REG_ERR_TAKEN]"
                } else {
                    errorMessage.value = null
                }
            } else {
                // A failed request leaves availability unknown (null) and allows the same name to
                // be sent again. The message goes to the field error instead of errorMessage.
                lastCheckedUsername = ""
                nicknameValidationError.value = CalvenixLocaleManager.getZString(appContext, "REG_NICK_CHECK_OFFLINE", "Couldn't check — no internet connection. Connect and try again.")
                isNicknameAvailable.value = null
                errorMessage.value = null
            }
        }
    }

    fun checkNicknameAvailability() {
        // Differs from onUsernameLostFocus only in that a blank nickname produces a message
        // instead of a silent return.
        if (username.value.isBlank()) {
            errorMessage.value = CalvenixLocaleManager.getZString(appContext, "REG_VM_ERR_EMPTY_NICK", "Please enter a nickname")
            return
        }
        triggerNicknameCheck()
    }

    fun nextStep() {
        // Cleared first, so a message left from an earlier attempt disappears even if this call
        // then fails for another reason.
        errorMessage.value = null

        when (_currentStep.value) {
            RegisterStep.NICKNAME_PASSWORD -> {
                // Trimming writes back to the flows before validation. A password of "  ab  "
                // becomes "ab" and fails the 4..64 check.
                username.value = username.value.trim()
                password.value = password.value.trim()
                
                if (username.value.isBlank() || password.value.isBlank()) {
                    errorMessage.value = CalvenixLocaleManager.getZString(appContext, "REG_VM_ERR_FILL_BOTH", "Please fill in Nickname and Password")
                    return
                }
                if (username.value.length !in 3..40) {
                    errorMessage.value = "Nickname must be 3 to 40 characters"
                    return
                }
                if (password.value.length !in 4..64) {
                    errorMessage.value = "Password must be 4 to 64 characters"
                    return
                }
                
                // If this name was already checked, no new job is started and the join below waits
                // on the earlier job, which may already be finished. A taken name or a failed
                // check leaves availability not true, and the step stays.
                triggerNicknameCheck()
                // The check runs in a coroutine: its result is read once it has finished.
                viewModelScope.launch {
                    // join returns at once when the job is already complete or when there is no
                    // job.
                    nicknameCheckJob?.join()
                    if (isNicknameAvailable.value != true) {
                        errorMessage.value = CalvenixLocaleManager.getZString(appContext, "REG_VM_ERR_CHECK_NICK", "Please check nickname availability")
                        return@launch
                    }
                    _currentStep.value = RegisterStep.CRYPTO_PHRASE
                }
            }

            RegisterStep.CRYPTO_PHRASE -> {
                // The phrase must be 1 to 250 characters after trimming. This step makes no
                // network call.
                cryptoPhrase.value = cryptoPhrase.value.trim()
                if (cryptoPhrase.value.isBlank()) {
                    errorMessage.value = CalvenixLocaleManager.getZString(appContext, "REG_VM_ERR_EMPTY_PHRASE", "Please enter the encryption phrase")
                    return
                }
                if (cryptoPhrase.value.length > 250) {
                    errorMessage.value = "Encryption phrase cannot exceed 250 characters"
                    return
                }
                _currentStep.value = RegisterStep.ACCOUNT_PREVIEW
            }

                    RegisterStep.ACCOUNT_PREVIEW -> {
                        // Final step — handled by submitRegistration
                    }
        }
    }

    /**
     * Submit the registration with the contact hash and the phrase hashes,
     * then store the account with the password encrypted by profile id.
     */
    fun submitRegistration(onSuccess: () -> Unit) {
        // Fields are trimmed again because they can be edited after nextStep. Here only emptiness
        // is checked, not lengths or availability.
        username.value = username.value.trim()
        password.value = password.value.trim()
        cryptoPhrase.value = cryptoPhrase.value.trim()

        if (username.value.isBlank() || password.value.isBlank() || cryptoPhrase.value.isBlank()) {
            errorMessage.value = CalvenixLocaleManager.getZString(appContext, "REG_VM_ERR_FILL_ALL", "Please fill in all fields")
            return
        }

        // isLoading is set back to false in both the success and failure branches below.
        isLoading.value = true
        errorMessage.value = null

        val mqttClient = AndroidMqttClient.shared
        val apiClient = CalvenixApiClient()

        mqttClient.initialize()

        val firebaseMessaging = FirebaseMessaging.getInstance()
        // The push token arrives asynchronously. Registration goes ahead either way, sending a
        // null deviceToken when the fetch did not succeed.
        firebaseMessaging.token.addOnCompleteListener { task ->
            val fcmToken = if (task.isSuccessful) task.result else null

            viewModelScope.launch {
                val usernameLower = username.value.lowercase()
                // Lowercase hex SHA-256 of the UTF-8 bytes of the lowercase username. The 32
                // digest bytes become 64 characters, two digits per byte. The fallback is used
                // only if the digest cannot be created.
                val contactHash = try {
                    val digest = MessageDigest.getInstance("SHA-256")
                    val hashBytes = digest.digest(usernameLower.toByteArray())
                    hashBytes.joinToString("") { "%02x".format(it) }
                } catch (e: Exception) {
                    "contact_hash_$usernameLower"
                }

                val usernameForServer = username.value
                val loginPasswordForServer = password.value
                val profileTypeValue = "normal"

                val phraseStr = cryptoPhrase.value
                var fullHash512 = ""
                try {
                    val safePhrase = phraseStr ?: ""
                    val digest = java.security.MessageDigest.getInstance("SHA-512")
                    val hashBytes = digest.digest(safePhrase.toByteArray())
                    fullHash512 = hashBytes.joinToString("") { "%02x".format(it) }
                } catch (e: Exception) {
                    fullHash512 = ""
                }
                // Keeps the first 64 of SHA-512's 128 hex characters, which is the first 32 digest
                // bytes. If hashing failed, fullHash512 is "" and so is this value.
                val firstHalf64 = if (fullHash512.length >= 64) fullHash512.substring(0, 64) else ""

                val secondHash64 = MessageCrypto.computeVerifyEncryptHash(phraseStr)
                val context: Context = getApplication<Application>().applicationContext
                // Stays "Unknown" only when reading the Android ID throws.
                var deviceUidVal = "Unknown"
                try {
                    deviceUidVal = Settings.Secure.getString(context.contentResolver, "android_id")
                } catch (e: Exception) {
                }
                val sourceStr = "Mobile"
                val deviceModel = android.os.Build.MANUFACTURER + " " + android.os.Build.MODEL
                val osVersion = android.os.Build.VERSION.RELEASE

                // The login password is sent both as password and as devicePassword.
                val registerResult = apiClient.registerUser(
                    username = usernameForServer,
                    password = loginPasswordForServer,
                    contactHash = contactHash,
                    profileType = profileTypeValue,
                    deviceToken = fcmToken,
                    devicePassword = loginPasswordForServer,
                    cryptoPhrase = phraseStr ?: "",
                    cryptoPhraseHash512 = firstHalf64 ?: "",
                    cryptoPhraseEncryptHash512 = secondHash64 ?: "",
                    source = sourceStr ?: "Mobile",
                    deviceUid = deviceUidVal,
                    deviceModel = deviceModel,
                    osVersion = osVersion
                )

                if (registerResult.isSuccess) {
                    val regResponse = registerResult.getOrThrow()
                    
                    // When the response has no profileid, 0 is used both here for encrypting the
                    // password and below for the MQTT connection.
                    val accountData = AccountData(
                        username = username.value,
                        passwordHash = MessageCrypto.encryptPassword(password.value, regResponse.profileid ?: 0),
                        cryptoPhrase = cryptoPhrase.value,
                        tokenuuid = regResponse.tokenuuid,
                        profileid = regResponse.profileid
                    )
                    // Set before onSuccess runs, so whatever onSuccess triggers can already read
                    // the pending account.
                    SessionSetupManager.pendingAccountData = accountData
                    
                    // Connect MQTT in the background
                    viewModelScope.launch {
                        MqttConnectionManager.ensureConnected(username.value, regResponse.tokenuuid ?: "", regResponse.profileid ?: 0)
                    }
                    
                    isLoading.value = false
                    onSuccess()
                } else {
                    isLoading.value = false
                    val errorExc = registerResult.exceptionOrNull()
                    val rawErr = errorExc?.message ?: ""
                    // Order decides the result. A "taken" message wins over any exception type.
                    // The three network exception types are checked next, since they are
                    // IOException subclasses. A message containing "Code" or "status" comes before
                    // the general IOException case, so "HTTP status 409" gives
                    // "[REG_ERR_GENERAL]|409" from its first digit run, or 101 when there are no
                    // digits.
                    if (rawErr == "[REG_ERR_TAKEN]" || rawErr.contains("taken", ignoreCase = true)) {
                        errorMessage.value = "[REG_ERR_TAKEN_FORMAT]|${username.value}"
                    } else if (errorExc is java.net.UnknownHostException) {
                        errorMessage.value = "[REG_ERR_NO_INTERNET]"
                    } else if (errorExc is java.net.ConnectException || errorExc is java.net.SocketTimeoutException) {
                        errorMessage.value = "[REG_ERR_SERVER_COMM]"
                    } else if (rawErr.contains("Code") || rawErr.contains("status")) {
                        val codeMatch = Regex("\\d+").find(rawErr)
                        val codeStr = codeMatch?.value ?: "101"
                        errorMessage.value = "[REG_ERR_GENERAL]|$codeStr"
                    } else if (errorExc is java.io.IOException) {
                        errorMessage.value = "[REG_ERR_SERVER_COMM]"
                    } else {
                        errorMessage.value = "[REG_ERR_GENERAL]|101"
                    }
                }
            }
        }
    }

    fun previousStep(): Boolean {
        // Returns false only on the first step, where the step is left unchanged. Otherwise it
        // moves back one step and returns true.
        when (_currentStep.value) {
            RegisterStep.NICKNAME_PASSWORD -> return false
            RegisterStep.CRYPTO_PHRASE -> {
                _currentStep.value = RegisterStep.NICKNAME_PASSWORD
                return true
            }
            RegisterStep.ACCOUNT_PREVIEW -> {
                _currentStep.value = RegisterStep.CRYPTO_PHRASE
                return true
            }
        }
    }
}
