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
    // Decoding runs off the main thread.
    val bmp = withContext(Dispatchers.IO) { decodeSampled(context, uri, 1600) }
    // On failure the previous source stays and only a toast appears.
    if (bmp != null) cropSource.value = bmp
    else Toast.makeText(
        context,
        CalvenixLocaleManager.getZString(context, "PROFILE_ERR_IMG", "Couldn't read image"),
        Toast.LENGTH_SHORT
    ).show()
}
