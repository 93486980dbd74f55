/*
 * Reads capture time, GPS position and camera make and model from image bytes through EXIF, turns
 * a position into a short place name with the platform Geocoder, and removes identifying metadata
 * from an image. read uses ExifInterface's own latLong first and falls back to parsing the raw GPS
 * strings with parseGps; parseExifDate converts the EXIF timestamp to epoch milliseconds. strip
 * edits JPEG EXIF in a temporary cache file and re-encodes other formats through a Bitmap. Every
 * public method catches exceptions and returns null or the unchanged input bytes.
 */
package com.calvenix.app.protector

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.location.Geocoder

import androidx.exifinterface.media.ExifInterface

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.text.SimpleDateFormat
import java.util.Locale

object ProtectorMetadata {

    /**
     * These are the tags strip clears for JPEG input: GPS fields, the three timestamps, and the
     * make, model and software strings.
     */
    private val SENSITIVE_TAGS = listOf(
        ExifInterface.TAG_GPS_LATITUDE,
        ExifInterface.TAG_GPS_LATITUDE_REF,
        ExifInterface.TAG_GPS_LONGITUDE,
        ExifInterface.TAG_GPS_LONGITUDE_REF,
        ExifInterface.TAG_GPS_ALTITUDE,
        ExifInterface.TAG_GPS_ALTITUDE_REF,
        ExifInterface.TAG_GPS_TIMESTAMP,
        ExifInterface.TAG_GPS_DATESTAMP,
        ExifInterface.TAG_GPS_PROCESSING_METHOD,
        ExifInterface.TAG_GPS_AREA_INFORMATION,
        ExifInterface.TAG_DATETIME,
        ExifInterface.TAG_DATETIME_ORIGINAL,
        ExifInterface.TAG_DATETIME_DIGITIZED,
        ExifInterface.TAG_MAKE,
        ExifInterface.TAG_MODEL,
        ExifInterface.TAG_SOFTWARE
    )

    /**
     * Any exception yields null for the whole result, while an absent tag only nulls its own
     * field.
     */
    fun read(bytes: ByteArray): PhotoMeta? = try {
        val exif = ExifInterface(ByteArrayInputStream(bytes))
        var lat = exif.latLong?.getOrNull(0)
        var lng = exif.latLong?.getOrNull(1)
        // The raw values replace lat and lng only when both coordinates parse, so the two are
        // always updated together.
        if (lat == null || lng == null) {
            val gLat = parseGps(exif.getAttribute(ExifInterface.TAG_GPS_LATITUDE), exif.getAttribute(ExifInterface.TAG_GPS_LATITUDE_REF))
            val gLng = parseGps(exif.getAttribute(ExifInterface.TAG_GPS_LONGITUDE), exif.getAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF))
            if (gLat != null && gLng != null) { lat = gLat; lng = gLng }
        }
        // The original capture time is preferred, and the general DATETIME tag is read only when
        // it is absent.
        val dateStr = exif.getAttribute(ExifInterface.TAG_DATETIME_ORIGINAL) ?: exif.getAttribute(ExifInterface.TAG_DATETIME)
        val time = parseExifDate(dateStr)
        // Text that is blank after trimming becomes null.
        val make = exif.getAttribute(ExifInterface.TAG_MAKE)?.trim()?.takeIf { it.isNotEmpty() }
        val model = exif.getAttribute(ExifInterface.TAG_MODEL)?.trim()?.takeIf { it.isNotEmpty() }
        PhotoMeta(time, lat, lng, make, model)
    } catch (_: Exception) { null }

    // Value is "degrees,minutes,seconds", each either a plain number or a "num/den" rational
    private fun parseGps(value: String?, ref: String?): Double? {
        if (value.isNullOrBlank()) return null
        return try {
            val parts = value.split(",")
            // Any value that does not have exactly three components makes the whole result null.
            if (parts.size != 3) return null
            fun parseFrac(s: String): Double {
                val nd = s.split("/")
                return if (nd.size == 2) nd[0].toDouble() / nd[1].toDouble() else s.toDouble()
            }
            // For example, "30/1,15/1,3600/100" gives 30 + 15/60 + 36/3600 = 30.26, and a ref of
            // "S" turns it into -30.26.
            var deg = parseFrac(parts[0]) + parseFrac(parts[1]) / 60.0 + parseFrac(parts[2]) / 3600.0
            if (ref?.trim()?.uppercase() == "S" || ref?.trim()?.uppercase() == "W") deg = -deg
            deg
        } catch (_: Exception) { null }
    }

    private fun parseExifDate(s: String?): Long? {
        if (s.isNullOrBlank()) return null
        return try {
            // EXIF dates carry no zone, so the text is read in the device's default time zone, and
            // unparseable text gives null.
            SimpleDateFormat("yyyy:MM:dd HH:mm:ss", Locale.US).parse(s)?.time
        } catch (_: Exception) { null }
    }

    fun geocode(context: Context, lat: Double, lng: Double): String? = try {
        @Suppress("DEPRECATION")
        val addr = Geocoder(context, Locale.getDefault())
            .getFromLocation(lat, lng, 1)
            ?.firstOrNull()
        // This builds a label such as "City, District" from the first non-null of locality,
        // sub-admin area or admin area, followed by the sub-locality. distinct drops a repeated
        // name, and an empty label gives null.
        addr?.let { a ->
            listOfNotNull(a.locality ?: a.subAdminArea ?: a.adminArea, a.subLocality)
                .distinct().joinToString(", ").takeIf { it.isNotBlank() }
        }
    } catch (_: Exception) { null }

    /**
     * MIME matching is by substring. The input comes back unchanged on any exception or when the
     * bytes do not decode to a bitmap.
     */
    fun strip(context: Context, bytes: ByteArray, mime: String): ByteArray = try {
        if (mime.contains("jpeg") || mime.contains("jpg")) {
            // saveAttributes needs a file-backed ExifInterface, so the bytes pass through a cache
            // file that finally deletes even when saving throws.
            val tmp = File.createTempFile("zk_strip", ".jpg", context.cacheDir)
            val result = try {
                tmp.writeBytes(bytes)
                val exif = ExifInterface(tmp.absolutePath)
                // Setting a tag to null removes it.
                for (tag in SENSITIVE_TAGS) exif.setAttribute(tag, null)
                exif.saveAttributes()
                tmp.readBytes()
            } finally {
                tmp.delete()
            }
            result
        } else {
            // Re-encoding the bitmap drops all metadata
            val bmp = BitmapFactory.decodeByteArray(bytes, 0, bytes.size) ?: return bytes
            val bos = ByteArrayOutputStream()
            // Formats other than PNG and JPEG, such as WebP, come out as JPEG at quality 95.
            val fmt = if (mime.contains("png")) Bitmap.CompressFormat.PNG else Bitmap.CompressFormat.JPEG
            bmp.compress(fmt, 95, bos)
            bos.toByteArray()
        }
    } catch (_: Exception) { bytes }
}
