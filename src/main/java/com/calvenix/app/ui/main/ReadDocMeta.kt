package com.calvenix.app.ui.main

import android.content.Context

import com.calvenix.app.protector.DocMeta
import com.calvenix.app.protector.ProtectorDocuments

/** Reads metadata from raw document bytes. */
internal suspend fun readDocMeta(
    context: Context,
    rawFileBytes: ByteArray,
    fileName: String,
    mimeType: String,
): DocMeta? = ProtectorDocuments.read(context, rawFileBytes, fileName, mimeType)
