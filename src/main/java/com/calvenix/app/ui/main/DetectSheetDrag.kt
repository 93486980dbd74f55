/*
 * Lets the user drag a sheet vertically by copying each drag into an offset animatable, then on
 * release either dismisses it or springs it back. The pointer callbacks cannot suspend, so every
 * offset change is launched on the caller's scope, and the release check reads the offset there
 * too.
 */
package com.calvenix.app.ui.main

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.spring
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.ui.input.pointer.PointerInputScope
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal suspend fun PointerInputScope.detectSheetDrag(
    scope: CoroutineScope,
    sheetOffsetY: Animatable<Float, AnimationVector1D>,
    onDismiss: () -> Unit,
) {
    detectDragGestures(
        onDragEnd = {
            scope.launch {
                // Dismiss when dragged far enough down, otherwise spring back into place.
                if (sheetOffsetY.value > 250f) {
                    onDismiss()
                } else {
                    sheetOffsetY.animateTo(0f, spring(stiffness = 400f))
                }
            }
        },
        onDragCancel = {
            scope.launch { sheetOffsetY.animateTo(0f, spring(stiffness = 400f)) }
        },
        onDrag = { change, dragAmount ->
            change.consume()
            scope.launch {
                // The offset adds up each drag's y delta, so drags of 100f then 180f give 280f,
                // past the 250f dismiss threshold.
                sheetOffsetY.snapTo(sheetOffsetY.value + dragAmount.y)
            }
        },
    )
}
