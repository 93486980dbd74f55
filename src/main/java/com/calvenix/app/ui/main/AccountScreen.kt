/*
 * Shows a centered account screen with a title and one error-colored log out button. Pressing the
 * button first calls clearAllAccounts on the secure storage and only then invokes the onLogout
 * callback. The caller therefore takes control only after clearAllAccounts returns. Reversing the
 * two calls would let it navigate away before the stored accounts are cleared.
 */
package com.calvenix.app.ui.main

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp

import com.calvenix.app.ui.locales.CalvenixLocaleManager
import com.calvenix.crypto.SecureStorageManager

@Composable
fun AccountScreen(onLogout: () -> Unit) {
    val context = LocalContext.current
    // remember keeps a single SecureStorageManager across recompositions instead of building a new
    // one on every redraw.
    val secureStorage = remember { SecureStorageManager(context) }

    Surface(modifier = Modifier.fillMaxSize()) {
        Column(
            modifier = Modifier.fillMaxSize(),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // The title is looked up by key, with the English text passed as the fallback.
            Text(
                CalvenixLocaleManager.zString("ACC_TITLE", "Account Settings"),
                style = MaterialTheme.typography.titleLarge
            )
            Spacer(modifier = Modifier.height(32.dp))
            
            // Logout button
            Button(
                onClick = {
                    secureStorage.clearAllAccounts()
                    onLogout()
                },
                colors = ButtonDefaults.buttonColors(containerColor = MaterialTheme.colorScheme.error)
            ) {
                Text("Log Out")
            }
        }
    }
}
