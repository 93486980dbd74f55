package com.calvenix.app.protector

/**
 * What the overlay shows: the image, what was on it, the place found
 * for it (null when there is none), and the close callback.
 */
class PhotoRevealRequest(
    val photoBytes: ByteArray,
    val meta: PhotoMeta,
    val place: String?,
    val onClose: () -> Unit
)
