/*
 * Snaps the sheet offset back to zero at once, but only while the sheet is visible.
 */
package com.calvenix.app.ui.main

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D

internal suspend fun snapSheetOffsetIfVisible(visible: Boolean, sheetOffsetY: Animatable<Float, AnimationVector1D>) {
    if (visible) sheetOffsetY.snapTo(0f)
}
