package com.calvenix.app.ui.main

import android.content.Context
import android.net.Uri

import androidx.compose.runtime.MutableState

import com.calvenix.network.CalvenixApiClient

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun uploadGalleryPhoto(
    context: Context, uri: Uri, client: CalvenixApiClient, token: String,
    scope: CoroutineScope, contactPhoto: MutableState<String?>,
    displayName: MutableState<String>, masterKey: String, contactId: Int, toUsername: String,
) {
    // Decoding runs on the IO dispatcher. A null result ends the call without uploading or
    // changing any state.
    val jpegBytes = withContext(Dispatchers.IO) { decodeImageToJpeg(context, uri) } ?: return
    uploadAndApplyPhoto(client, token, scope, contactPhoto, displayName, masterKey, contactId, toUsername, jpegBytes)
}
