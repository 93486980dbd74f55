package com.calvenix.app.ui.main

import com.calvenix.app.protector.PhotoMeta
import com.calvenix.app.protector.ProtectorMetadata

/** Reads photo metadata from raw bytes. */
internal suspend fun readPhotoMeta(rawFileBytes: ByteArray): PhotoMeta? =
    ProtectorMetadata.read(rawFileBytes)
