// Part of the CameraX stand-in (a device part, not served here).
package com.calvenix.stubs.camerax

import android.graphics.Bitmap

/**
 * What the stand-in camera sees. The host (a run or a test) points it at a picture, for example a
 * QR code; while it is null the camera delivers no frames.
 */
object CameraScene {
    @Volatile var picture: Bitmap? = null
}
