package com.calvenix.app.ui.main.securebox

import android.content.Context

// Saves the item's bytes to the device, using its "mime" field or a generic binary type.
internal fun saveMediaOk(context: Context, bytes: ByteArray, item: SecureItem): Boolean =
    saveBytesToDevice(
        context,
        bytes,
        item.title,
        item.fields["mime"] ?: "application/octet-stream",
    )
