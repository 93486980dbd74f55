// Stand-in for CameraX (a device part, not served here): only the members the app calls.
package androidx.camera.core

/** Which camera to open; the stand-in device has one. */
class CameraSelector private constructor(val lensFacing: Int) {
    companion object {
        const val LENS_FACING_BACK = 1
        @JvmField val DEFAULT_BACK_CAMERA = CameraSelector(LENS_FACING_BACK)
    }
}
