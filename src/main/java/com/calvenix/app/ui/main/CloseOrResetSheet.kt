package com.calvenix.app.ui.main

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.spring
import androidx.compose.runtime.MutableState

// Dragged far enough down: close the sheet, otherwise spring back to the top
internal suspend fun closeOrResetSheet(
    sheetOffsetY: Animatable<Float, AnimationVector1D>,
    showMenuSheet: MutableState<Boolean>
) {
    // Exactly 200 springs back; only offsets strictly past 200 close.
    if (sheetOffsetY.value > 200f) {
        showMenuSheet.value = false
    } else {
        // The stiffness matches resetSheetOffset, so both return paths animate the same.
        sheetOffsetY.animateTo(0f, animationSpec = spring(stiffness = 400f))
    }
}
