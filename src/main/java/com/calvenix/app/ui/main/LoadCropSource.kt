/*
 * Decodes a picked image on the IO dispatcher, with its longer side capped at 1600 pixels, then
 * either stores it in the crop state or shows a localized error toast. The stream is opened twice:
 * first for dimensions only, then with a power-of-two sample size, and any remaining excess is
 * removed by scaling.
 */
package com.calvenix.app.ui.main

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.calvenix.app.ui.locales.CalvenixLocaleManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun loadCropSource(
    context: Context,
    uri: Uri,
    cropSource: MutableState<Bitmap?>,
) {
    val bmp = withContext(Dispatchers.IO) { decodeSampled(context, uri, 1600) }
    // On failure the previous cropSource value is left unchanged.
    if (bmp != null) cropSource.value = bmp
    else Toast.makeText(
        context,
        CalvenixLocaleManager.getZString(context, "PROFILE_ERR_IMG", "Couldn't read image"),
        Toast.LENGTH_SHORT
    ).show()
}

/** Decodes the image at uri with its longer side at most maxDim pixels; null when it can't be read. */
internal fun decodeSampled(context: Context, uri: Uri, maxDim: Int): Bitmap? = try {
    val bounds = android.graphics.BitmapFactory.Options().apply { inJustDecodeBounds = true }
    // With inJustDecodeBounds set, only outWidth and outHeight are filled and no pixels are
    // allocated.
    context.contentResolver.openInputStream(uri)?.use { android.graphics.BitmapFactory.decodeStream(it, null, bounds) }
    var sample = 1
    // For example, a 5000x3000 image with maxDim 1600 gives 5000/2=2500, which is at least 1600,
    // so sample becomes 2; then 5000/4=1250 stops the loop. The roughly 2500-wide result is scaled
    // down afterwards.
    while (maxOf(bounds.outWidth, bounds.outHeight) / (sample * 2) >= maxDim) sample *= 2
    val opts = android.graphics.BitmapFactory.Options().apply { inSampleSize = sample }
    val bmp = context.contentResolver.openInputStream(uri)?.use { android.graphics.BitmapFactory.decodeStream(it, null, opts) }
    if (bmp != null && maxOf(bmp.width, bmp.height) > maxDim) {
        val scale = maxDim.toFloat() / maxOf(bmp.width, bmp.height)
        // The coerceAtLeast(1) keeps a very thin image from scaling to a zero dimension.
        Bitmap.createScaledBitmap(bmp, (bmp.width * scale).toInt().coerceAtLeast(1), (bmp.height * scale).toInt().coerceAtLeast(1), true)
    } else bmp
} catch (e: Exception) {
    // Any exception yields null, which loadCropSource reports as an unreadable image.
    null
}
