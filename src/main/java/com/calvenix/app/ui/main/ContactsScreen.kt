/*
 * Fills the whole screen with a Material Surface whose content block holds nothing.
 */
package com.calvenix.app.ui.main

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

@Composable
fun ContactsScreen() {
    Surface(modifier = Modifier.fillMaxSize()) {
    }
}
