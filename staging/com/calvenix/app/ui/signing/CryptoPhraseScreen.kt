/*
 * A Compose login step that checks a typed crypto phrase against hashes from the server before the
 * flow may continue. The local verify function reads the pending account from SessionSetupManager,
 * asks the API for a verify hash and compares it with a hash computed on the device, falling back
 * to the half-hash parameter when the server returns none. The remembered phrase, error and busy
 * state are shared by verify and the inputs below, so the button shows loading and the field shows
 * errors. On success the phrase is written into the pending data before the flags are cleared and
 * the callback runs.
 */
package com.calvenix.app.ui.signing

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.calvenix.app.ui.locales.CalvenixLocaleManager
import com.calvenix.crypto.MessageCrypto
import com.calvenix.network.CalvenixApiClient
import com.calvenix.shared.session.SessionSetupManager

import kotlinx.coroutines.launch

/**
 * Crypto-phrase re-input verification step for the login flow.
 *
 *   - Calls [CalvenixApiClient.getVerifyHash] to get the stored verify hash and compares it
 *     with [MessageCrypto.computeVerifyEncryptHash] of the phrase typed now.
 *   - Without a stored verify hash, compares the first 64 hex chars of
 *     [MessageCrypto.computeFullHash] with [serverHalfHash], when one is set.
 *   - Hash match → phrase stored, [SessionSetupManager] flags cleared, [onPhraseVerified] called.
 *   - Hash mismatch → error message shown; user must retry.
 *   - Session lost (pending account data gone) → error shown.
 *
 * @param onPhraseVerified Called after the phrase hash matches the server.
 */
@Composable
fun CryptoPhraseScreen(
    localeManager: CalvenixLocaleManager,
    serverHalfHash: String?,
    onPhraseVerified: () -> Unit,
) {
    val strings = localeManager.currentStrings
    var phraseText by remember { mutableStateOf("") }
    var errorMessage by remember { mutableStateOf("") }
    var isVerifying by remember { mutableStateOf(false) }

    // This scope is tied to the composition, so leaving the screen cancels a verification that is
    // still running.
    val scope = rememberCoroutineScope()

    // Redeclared on each recomposition, so it always reads the current phrase and strings.
    fun verify() {
        val trimmed = phraseText.trim()
        // Whitespace-only input is trimmed to empty here, and reports the empty-phrase error.
        if (trimmed.isEmpty()) {
            errorMessage = strings.errEmpty
            return
        }
        val pending = SessionSetupManager.pendingAccountData
        if (pending == null) {
            errorMessage = strings.errSession
            return
        }
        // Set before launching so the button shows loading while the network call runs.
        isVerifying = true
        errorMessage = ""
        scope.launch {
            val api = CalvenixApiClient()
            val serverVerifyHash = api
                .getVerifyHash(pending.username, pending.passwordHash)
                .getOrElse {
                    errorMessage = strings.errWrong
                    isVerifying = false
                    return@launch
                }

            // Both a null and an empty verify hash take the half-hash path below.
            if (!serverVerifyHash.isNullOrEmpty()) {
                val computed = MessageCrypto.computeVerifyEncryptHash(trimmed)
                if (computed != serverVerifyHash) {
                    errorMessage = strings.errWrong
                    isVerifying = false
                    return@launch
                }
            } else {
                // No verify hash — fall back to the 64-hex half-hash.
                val fullHash = MessageCrypto.computeFullHash(trimmed)
                // A full hash shorter than 64 chars yields "", which never equals a non-empty
                // server half-hash, so the check below reports a mismatch. With a 128-char hex
                // hash, only its first 64 chars are compared.
                val computedHalf64 = if (fullHash.length >= 64) fullHash.substring(0, 64) else ""
                if (!serverHalfHash.isNullOrEmpty() && computedHalf64 != serverHalfHash) {
                    errorMessage = strings.errWrong
                    isVerifying = false
                    return@launch
                }
            }

            // Phrase verified — store it and clear the pending verification state.
            SessionSetupManager.setPendingAccountData(
                pending.copy(cryptoPhrase = trimmed)
            )
            // The flags are cleared only after the phrase is stored, so the next step sees the
            // phrase in the pending data.
            SessionSetupManager.setNeedsCryptoPhraseVerification(false)
            SessionSetupManager.setServerHalfHash(null)
            isVerifying = false
            onPhraseVerified()
        }
    }

    LoginShell(localeManager = localeManager) { local ->
        Column(
            modifier = Modifier.fillMaxWidth().padding(horizontal = local.pad),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(20.dp),
        ) {
            AuthStroke(con = com.calvenix.app.ui.icon.LoginIcon.Key, size = 56.dp)

            Text(
                text = strings.title,
                style = local.sans(local.figBody, FontWeight.SemiBold),
            )

            Text(
                text = strings.lede,
                style = local.sans(local.figCaption, FontWeight.Normal, italic = true),
                color = local.mutedInk,
                modifier = Modifier.padding(bottom = 12.dp),
            )

            AuthInput(
                label = strings.label,
                sublabel = null,
                placeholder = strings.placeholder,
                value = phraseText,
                onValueChange = { phraseText = it; errorMessage = "" },
                isSecure = true,
                hint = strings.hint,
                error = errorMessage.takeIf { it.isNotEmpty() },
            )

            AuthBtn(
                label = strings.cta,
                isLoading = isVerifying,
                disabled = phraseText.isEmpty(),
                onClick = { verify() },
            )

            Text(
                text = strings.reminder,
                style = local.sans(local.figMicro, FontWeight.Normal),
                color = local.mutedInk,
            )
        }
    }
}
