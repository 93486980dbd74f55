package com.calvenix.app.ui.main

import android.content.Context

import com.calvenix.app.protector.ProtectorMetadata

/** Strips metadata from raw photo bytes. */
internal suspend fun stripGalleryBytes(
    context: Context,
    rawFileBytes: ByteArray,
    mimeType: String,
): ByteArray = ProtectorMetadata.strip(context, rawFileBytes, mimeType)
