package com.calvenix.app.ui.main

import android.content.Context

import com.calvenix.app.protector.ProtectorMetadata

/**
 * Strips metadata from captured media bytes via [ProtectorMetadata.strip].
 */
internal fun chatScreenFileBytes(context: Context, rawBytes: ByteArray, mime: String): ByteArray {
    // mime passes unchanged; how stripping works is left to ProtectorMetadata.
    return ProtectorMetadata.strip(context, rawBytes, mime)
}
