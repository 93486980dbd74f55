package com.calvenix.app.ui.main

import android.content.Context

import com.calvenix.app.protector.ProtectorDocuments

/** Strips metadata from raw document bytes. */
internal suspend fun stripFileBytes(
    context: Context,
    rawFileBytes: ByteArray,
    fileName: String,
    mimeType: String,
): ByteArray = ProtectorDocuments.strip(context, rawFileBytes, fileName, mimeType)
