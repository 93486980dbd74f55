package com.calvenix.app.ui.main.securebox

import android.content.Context
import android.net.Uri

// Writes the item's bytes to a share file and returns its URI.
internal fun shareMediaUri(context: Context, bytes: ByteArray, item: SecureItem): Uri? =
    writeShareFile(context, bytes, item.title)
