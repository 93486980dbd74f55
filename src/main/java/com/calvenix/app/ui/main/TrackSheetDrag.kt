/*
 * Links drag gestures to the sheet's vertical offset. Each movement is consumed and passed to
 * dragSheet. A finished drag goes to dismissOrSettleSheet, and a cancelled one goes to
 * settleSheet.
 */
package com.calvenix.app.ui.main

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.ui.input.pointer.PointerInputScope
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal suspend fun PointerInputScope.trackSheetDrag(
    coroutineScope: CoroutineScope,
    sheetOffsetY: Animatable<Float, AnimationVector1D>,
    onDismiss: () -> Unit
) {
    detectDragGestures(
        onDragEnd = {
            coroutineScope.launch {
                dismissOrSettleSheet(sheetOffsetY, onDismiss)
            }
        },
        onDragCancel = {
            coroutineScope.launch {
                settleSheet(sheetOffsetY)
            }
        },
        onDrag = { change, dragAmount ->
            change.consume()
            coroutineScope.launch {
                dragSheet(sheetOffsetY, dragAmount)
            }
        }
    )
}
