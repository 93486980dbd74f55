/*
 * Finishes a drag of the sheet. The first overload calls onDismiss when the offset is past 200, so
 * 250 dismisses and 150 springs back, and the second overload always springs back.
 */
package com.calvenix.app.ui.main

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.spring

internal suspend fun settleSheet(
    sheetOffsetY: Animatable<Float, AnimationVector1D>,
    onDismiss: () -> Unit
) {
    // Dismiss once dragged far enough down, otherwise spring back into place
    if (sheetOffsetY.value > 200f) {
        onDismiss()
    } else {
        sheetOffsetY.animateTo(0f, spring(stiffness = 400f))
    }
}

/**
 * This is the same spring-back as resetSheetOffset, without the dismissal check.
 */
internal suspend fun settleSheet(sheetOffsetY: Animatable<Float, AnimationVector1D>) {
    sheetOffsetY.animateTo(0f, spring(stiffness = 400f))
}
