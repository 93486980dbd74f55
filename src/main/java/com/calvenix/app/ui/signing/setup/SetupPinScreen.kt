/*
 * Lets the user set a quick-unlock PIN and the fingerprint option, reading the pin, the biometric
 * flag and the error from SetupPinViewModel. Typing goes through onPinInput and the switch through
 * toggleBiometrics. Both the Continue button and the keyboard Done action call submit with the
 * context and onComplete, and the skip link calls skip with the same two arguments. The view model
 * receives onComplete instead of the screen calling it, so when it runs is decided there.
 */
package com.calvenix.app.ui.signing.setup

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.calvenix.app.ui.components.AuraBackground
import com.calvenix.app.ui.components.DarkCalvenixTextField
import com.calvenix.app.ui.components.TextFieldState
import com.calvenix.app.ui.locales.CalvenixLocaleManager.zString
import com.calvenix.app.ui.signing.SigningButton
import com.calvenix.app.ui.signing.SigningErrorBanner
import com.calvenix.app.ui.signing.SigningLogo
import com.calvenix.app.ui.theme.CalvenixTypography
import com.calvenix.app.ui.theme.DarkCyan
import com.calvenix.app.ui.theme.DarkInk
import com.calvenix.app.ui.theme.DarkMuted

/**
 * Last step of sign-in and sign-up: a 4-6 digit PIN for quick unlock (optionally the fingerprint
 * too), or skip to keep the master password only. Both end in [onComplete].
 */
@Composable
fun SetupPinScreen(onComplete: () -> Unit, viewModel: SetupPinViewModel = viewModel()) {
    // The context is read here because submit and skip need it, and LocalContext cannot be read
    // inside the click lambdas, which are not composable.
    val context = LocalContext.current
    val pin by viewModel.pin.collectAsState()
    val isBiometricEnabled by viewModel.isBiometricEnabled.collectAsState()
    val errorMessage by viewModel.errorMessage.collectAsState()

    Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.TopCenter) {
        AuraBackground()
        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(start = 24.dp, end = 24.dp, top = 30.dp, bottom = 48.dp),
            horizontalAlignment = Alignment.Start,
            verticalArrangement = Arrangement.Top
        ) {
            SigningLogo()
            Spacer(modifier = Modifier.height(42.dp))
            Text(
                text = zString("SETUP_PIN_TITLE", "Set Up PIN"),
                modifier = Modifier.padding(bottom = 8.dp),
                color = Color.White,
                fontSize = 28.sp,
                fontWeight = FontWeight.Bold,
                fontFamily = CalvenixTypography.headlineLarge.fontFamily
            )
            Text(
                text = zString("[PIN_SUB]", "A PIN of 4 to 6 digits unlocks the app quickly. Your master password still works."),
                modifier = Modifier.padding(bottom = 26.dp),
                color = DarkMuted,
                fontSize = 14.sp,
                lineHeight = 22.sp
            )
            // The error message is shown as given, without the token mapping RegisterScreen
            // applies, and it also turns the PIN field red.
            SigningErrorBanner(errorMessage)
            // Every keystroke goes to onPinInput, so any filtering or length limit is applied
            // there. The number-password keyboard only offers digits and does not enforce them.
            DarkCalvenixTextField(
                value = pin,
                onValueChange = { viewModel.onPinInput(it) },
                modifier = Modifier.padding(bottom = 18.dp),
                label = zString("[PIN_LBL]", "PIN"),
                helperText = zString("[PIN_HINT]", "4 to 6 digits"),
                isPassword = true,
                keyboardType = KeyboardType.NumberPassword,
                imeAction = ImeAction.Done,
                onImeAction = { viewModel.submit(context, onComplete) },
                state = if (errorMessage != null) TextFieldState.ERROR else TextFieldState.NORMAL
            )
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(bottom = 24.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(
                    text = zString("sec_row_fingerprint", "Fingerprint"),
                    modifier = Modifier.weight(1f),
                    color = DarkInk,
                    fontSize = 15.sp
                )
                // The switch shows isBiometricEnabled and sends each change to toggleBiometrics.
                Switch(checked = isBiometricEnabled, onCheckedChange = { viewModel.toggleBiometrics(it) })
            }
            // The button is enabled from four characters on, so "123" keeps it dimmed and "1234"
            // enables it. The Done key on the field calls submit without this check.
            SigningButton(
                text = zString("SETUP_PIN_CONTINUE", "Continue"),
                enabled = pin.length >= 4,
                onClick = { viewModel.submit(context, onComplete) }
            )
            // Skipping needs no PIN and is always available, even with an empty field.
            Text(
                text = zString("[PIN_SKIP]", "Skip, use my password only"),
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = 18.dp)
                    .clickable { viewModel.skip(context, onComplete) },
                color = DarkCyan,
                fontSize = 14.sp,
                fontWeight = FontWeight.SemiBold,
                textAlign = TextAlign.Center
            )
        }
    }
}
