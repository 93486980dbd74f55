/*
 * Shows a centered PIN setup screen with a localized title and a Continue button, and hands
 * control back to the caller through onPinSetup when the button is tapped.
 */
package com.calvenix.app.ui.signing

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

import com.calvenix.app.ui.locales.CalvenixLocaleManager

@Composable
fun SetupPinScreen(onPinSetup: () -> Unit) {
    Surface(modifier = Modifier.fillMaxSize()) {
        // Centered on both axes, so the title sits directly above the button in the middle of the
        // screen.
        Column(
            modifier = Modifier.fillMaxSize(),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Text(CalvenixLocaleManager.zString("SETUP_PIN_TITLE", "Set Up PIN"), style = MaterialTheme.typography.titleLarge)
            // Tapping only calls onPinSetup, so what happens next is decided by the caller.
            Button(onClick = onPinSetup) {
                Text(CalvenixLocaleManager.zString("SETUP_PIN_CONTINUE", "Continue"))
            }
        }
    }
}
