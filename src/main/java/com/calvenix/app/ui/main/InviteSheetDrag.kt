/*
 * Drag gestures move a sheet's vertical offset: each drag delta is added to the shared Animatable,
 * and on release the offset chooses between the supplied dismiss-and-save callback and a spring
 * back to 0.
 */
package com.calvenix.app.ui.main

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.spring
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.ui.input.pointer.PointerInputScope
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

internal suspend fun PointerInputScope.inviteSheetDrag(
    coroutineScope: CoroutineScope,
    sheetOffsetY: Animatable<Float, AnimationVector1D>,
    handleDismissWithSave: () -> Job,
) {
    detectDragGestures(
        onDragEnd = {
            coroutineScope.launch {
                // Dragged far enough down: dismiss, otherwise spring back into place
                if (sheetOffsetY.value > 300f) {
                    // For example, a release at offset 320 dismisses, while 300 exactly springs
                    // back.
                    handleDismissWithSave()
                } else {
                    sheetOffsetY.animateTo(0f, spring(stiffness = 400f))
                }
            }
        },
        onDragCancel = {
            coroutineScope.launch {
                // A cancelled gesture never dismisses, even past the threshold.
                sheetOffsetY.animateTo(0f, spring(stiffness = 400f))
            }
        },
        onDrag = { change, dragAmount ->
            change.consume()
            coroutineScope.launch {
                // The offset has no bound, so upward drags make it negative.
                sheetOffsetY.snapTo(sheetOffsetY.value + dragAmount.y)
            }
        }
    )
}
