/*
 * Moves the sheet by the drag's vertical delta at once, with no animation, so the sheet follows
 * the pointer until it is settled.
 */
package com.calvenix.app.ui.main

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.ui.geometry.Offset

internal suspend fun dragSheet(sheetOffsetY: Animatable<Float, AnimationVector1D>, dragAmount: Offset) {
    sheetOffsetY.snapTo(sheetOffsetY.value + dragAmount.y)
}
