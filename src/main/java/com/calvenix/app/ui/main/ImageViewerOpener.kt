/*
 * Opens the image viewer as a three-argument callback: it stores the image bytes, sender and time
 * in their Compose states, then sets the show flag last, after the data is in place.
 */
package com.calvenix.app.ui.main

import androidx.compose.runtime.MutableState

internal class ImageViewerOpener(
    private val imageViewerBytesState: MutableState<ByteArray?>,
    private val imageViewerSenderState: MutableState<String?>,
    private val imageViewerTimeState: MutableState<String?>,
    private val showImageViewerState: MutableState<Boolean>
) : (ByteArray, String?, String?) -> Unit {
    override fun invoke(bytes: ByteArray, sender: String?, time: String?) {
        imageViewerBytesState.value = bytes
        imageViewerSenderState.value = sender
        imageViewerTimeState.value = time
        showImageViewerState.value = true
    }
}
