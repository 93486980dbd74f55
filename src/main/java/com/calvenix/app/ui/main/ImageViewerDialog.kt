/*
 * Shows a picture from raw bytes in a full-screen black dialog, with pinch zoom, panning and a
 * header bar holding a close button, the sender and the time. The bitmap, the zoom and the pan are
 * all remembered against the byte array. A different array is therefore decoded again and starts
 * at 1x with no offset. The gesture handler writes zoom and pan, and graphicsLayer applies them at
 * draw time.
 */
package com.calvenix.app.ui.main

import android.graphics.BitmapFactory
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectTransformGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.calvenix.app.ui.theme.darkMuted

/**
 * The full-screen photo that [ImageViewerOpener] opens: the decrypted bytes fitted to the screen,
 * pinch to zoom (1x to 4x) and drag, with the sender and time above it.
 */
@Composable
fun ImageViewerDialog(bytes: ByteArray, sender: String?, time: String?, onDismiss: () -> Unit) {
    // decodeByteArray returns null for bytes it cannot decode. The image is then skipped, and only
    // the header bar is drawn on black.
    val bitmap = remember(bytes) { BitmapFactory.decodeByteArray(bytes, 0, bytes.size) }
    val zoom = remember(bytes) { mutableStateOf(1f) }
    // Pan is in pixels and adds up finger movement while zoomed in.
    val pan = remember(bytes) { mutableStateOf(Offset.Zero) }
    // usePlatformDefaultWidth = false lets the dialog fill the screen width instead of the
    // platform's narrower dialog width.
    Dialog(onDismissRequest = onDismiss, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        Box(modifier = Modifier.fillMaxSize().background(Color.Black)) {
            if (bitmap != null) {
                Image(
                    bitmap.asImageBitmap(),
                    contentDescription = sender,
                    contentScale = ContentScale.Fit,
                    modifier = Modifier
                        .fillMaxSize()
                        .pointerInput(bytes) {
                            // Each gesture step multiplies the zoom and clamps it, e.g. 3.5 × 1.5
                            // = 5.25 becomes 4, and 1.0 × 0.8 becomes 1. Pan adds the raw movement
                            // with no bounds. graphicsLayer then scales and moves only the
                            // drawing, so the layout size stays full screen.
                            detectTransformGestures { _, panChange, zoomChange, _ ->
                                zoom.value = (zoom.value * zoomChange).coerceIn(1f, 4f)
                                // Back at 1x the picture returns to the centre.
                                pan.value = if (zoom.value == 1f) Offset.Zero else pan.value + panChange
                            }
                        }
                        .graphicsLayer(scaleX = zoom.value, scaleY = zoom.value, translationX = pan.value.x, translationY = pan.value.y)
                )
            }
            // The header comes after the image in the Box, so it is drawn over the top of the
            // picture on a semi-transparent black background.
            Row(
                modifier = Modifier.fillMaxWidth().background(Color(0x99000000)).padding(horizontal = 8.dp, vertical = 6.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The close button calls the same onDismiss as back and outside taps.
                IconButton(onClick = onDismiss) { Icon(Icons.Filled.Close, contentDescription = "Close", tint = Color.White) }
                Column(modifier = Modifier.weight(1f)) {
                    // A null or blank sender or time is left out, so the column can be empty.
                    if (!sender.isNullOrBlank()) Text(sender, color = Color.White, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
                    if (!time.isNullOrBlank()) Text(time, color = darkMuted, fontSize = 12.sp)
                }
            }
        }
    }
}
