/*
 * Draws a Material surface that fills the available space and holds no content.
 */
package com.calvenix.app.ui.main

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

@Composable
fun LevelScreen() {
    Surface(modifier = Modifier.fillMaxSize()) {
    }
}
