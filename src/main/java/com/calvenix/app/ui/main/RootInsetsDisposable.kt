/*
 * Clears the root view's window insets listener when the owning Compose effect leaves composition.
 */
package com.calvenix.app.ui.main

import android.view.View
import androidx.compose.runtime.DisposableEffectResult
import androidx.core.view.ViewCompat

class RootInsetsDisposable(private val rootView: View) : DisposableEffectResult {
    override fun dispose() {
        ViewCompat.setOnApplyWindowInsetsListener(rootView, null)
    }
}
