package com.calvenix.app.ui.main

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.ui.geometry.Offset

private suspend fun dragSheet(
    sheetOffsetY: Animatable<Float, AnimationVector1D>,
    dragAmount: Offset
) {
    // snapTo moves without animating, so the sheet tracks the finger; nothing clamps upward drags
    // from going negative.
    sheetOffsetY.snapTo(sheetOffsetY.value + dragAmount.y)
}
