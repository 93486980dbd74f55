/*
 * Downloads the image at the given URL and decodes it into the bitmap state, and any exception
 * leaves the previous value unchanged.
 */
package com.calvenix.app.ui.main

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import androidx.compose.runtime.MutableState
import java.net.URL

internal fun loadMapBitmap(mapUrl: String, mapBitmap: MutableState<Bitmap?>) {
    try {
        val stream = URL(mapUrl).openStream()
        mapBitmap.value = stream.use { BitmapFactory.decodeStream(it) }
    } catch (e: Exception) { /* ignore */ }
}
