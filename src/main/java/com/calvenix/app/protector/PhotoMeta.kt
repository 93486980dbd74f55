package com.calvenix.app.protector

import kotlin.math.abs

/**
 * The metadata found in an image. A field is null when it was
 * not there to begin with.
 */
data class PhotoMeta(
    val dateTakenMillis: Long? = null,
    val lat: Double? = null,
    val lng: Double? = null,
    val make: String? = null,
    val model: String? = null
) {
    /**
     * A fix within 0.0001° of (0, 0) on both axes counts as no location, even when both
     * coordinates are non-null.
     */
    val hasLocation: Boolean
        get() = lat != null && lng != null &&
            !(abs(lat) < 0.0001 && abs(lng) < 0.0001)

    /** "Google Pixel 7" from the EXIF make/model, or null when there was none. */
    val deviceLabel: String?
        get() = listOfNotNull(make, model).joinToString(" ").trim().ifEmpty { null }
}
