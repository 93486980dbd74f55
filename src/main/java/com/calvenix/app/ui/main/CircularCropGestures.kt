package com.calvenix.app.ui.main

import androidx.compose.foundation.gestures.detectTransformGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputScope

internal suspend fun PointerInputScope.detectCircularCropGestures(
    zoom: MutableState<Float>, pan: MutableState<Offset>,
    srcW: Float, base: Float, srcH: Float, boxPx: Float,
) {
    // Pinch zoom is kept within 1x..5x; the pan is re-clamped for the new zoom.
    detectTransformGestures(panZoomLock = false) { _, panChange, zoomChange, _ ->
        val newZoom = (zoom.value * zoomChange).coerceIn(1f, 5f)
        // Zoom is stored first because the pan is clamped against newZoom, not the old value.
        zoom.value = newZoom
        // Adding panChange can overshoot, so the sum is clamped.
        pan.value = circularCropClampPan(srcW, base, srcH, boxPx, newZoom, pan.value + panChange)
    }
}

/**
 * The image is drawn at base * zoom, centred in the crop box and moved by pan; each pan axis is kept
 * within the image's overhang, so the image always covers the box.
 */
internal fun circularCropClampPan(srcW: Float, base: Float, srcH: Float, boxPx: Float, zoom: Float, pan: Offset): Offset {
    val maxX = ((srcW * base * zoom - boxPx) / 2f).coerceAtLeast(0f)
    val maxY = ((srcH * base * zoom - boxPx) / 2f).coerceAtLeast(0f)
    return Offset(pan.x.coerceIn(-maxX, maxX), pan.y.coerceIn(-maxY, maxY))
}
