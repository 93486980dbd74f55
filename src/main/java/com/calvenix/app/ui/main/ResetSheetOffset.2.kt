package com.calvenix.app.ui.main

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.spring

private suspend fun resetSheetOffset(
    sheetOffsetY: Animatable<Float, AnimationVector1D>
) {
    // Animates back to the top rather than jumping there.
    sheetOffsetY.animateTo(0f, animationSpec = spring(stiffness = 400f))
}
