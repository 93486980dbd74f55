/*
 * Opens the timeout dropdown by setting its transition's target state to true.
 */
package com.calvenix.app.ui.security

import androidx.compose.animation.core.MutableTransitionState

internal suspend fun expandTimeoutDropdown(transitionState: MutableTransitionState<Boolean>) {
    transitionState.targetState = true
}
