/*
 * Springs the sheet offset back to 0 with stiffness 400 and suspends until the animation ends or
 * another animation replaces it.
 */
package com.calvenix.app.ui.main

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.spring

internal suspend fun resetSheetOffset(
    sheetOffsetY: Animatable<Float, AnimationVector1D>
) {
    sheetOffsetY.animateTo(
        0f,
        spring(stiffness = 400f)
    )
}
