package com.calvenix.app.ui.main

import android.content.Context

import com.calvenix.app.protector.PhotoMeta
import com.calvenix.app.protector.ProtectorMetadata

/** Looks up a place name for the photo's coordinates. */
internal suspend fun geocodePhoto(
    context: Context,
    meta: PhotoMeta,
): String? = ProtectorMetadata.geocode(context, meta.lat!!, meta.lng!!)
