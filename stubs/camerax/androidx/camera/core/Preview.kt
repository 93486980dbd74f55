// Stand-in for CameraX (a device part, not served here): only the members the app calls.
package androidx.camera.core

import android.graphics.Bitmap

/** Shows the frames on the surface a PreviewView provides. */
class Preview private constructor() : UseCase() {

    /** Receives each frame as a picture. */
    fun interface SurfaceProvider {
        fun show(frame: Bitmap)
    }

    @Volatile private var surfaceProvider: SurfaceProvider? = null

    fun setSurfaceProvider(provider: SurfaceProvider?) {
        surfaceProvider = provider
    }

    internal fun deliver(frame: Bitmap) {
        surfaceProvider?.show(frame)
    }

    class Builder {
        fun build(): Preview = Preview()
    }
}
