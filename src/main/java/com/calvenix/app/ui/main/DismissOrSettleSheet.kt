/*
 * Ends a sheet drag by either dismissing the sheet or springing its offset back to zero.
 */
package com.calvenix.app.ui.main

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.spring

internal suspend fun dismissOrSettleSheet(
    sheetOffsetY: Animatable<Float, AnimationVector1D>,
    onDismiss: () -> Unit
) {
    // An offset of 301 dismisses; 300 or less springs back.
    if (sheetOffsetY.value > 300f) {
        onDismiss()
    } else {
        sheetOffsetY.animateTo(0f, spring(stiffness = 400f))
    }
}
