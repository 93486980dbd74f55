package com.calvenix.app.ui.main

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.ui.geometry.Offset

private suspend fun dragSheet(
    sheetOffsetY: Animatable<Float, AnimationVector1D>,
    dragAmount: Offset
) {
    // Jumps without animation so the sheet tracks the finger; offset is unbounded.
    sheetOffsetY.snapTo(sheetOffsetY.value + dragAmount.y)
}
