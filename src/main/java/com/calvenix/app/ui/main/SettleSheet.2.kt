package com.calvenix.app.ui.main

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.spring

/**
 * Uses the same spring as the short-drag case, so both settle alike.
 */
internal suspend fun settleSheet(sheetOffsetY: Animatable<Float, AnimationVector1D>) {
    sheetOffsetY.animateTo(0f, spring(stiffness = 400f))
}
