// Stand-in for CameraX (a device part, not served here): only the members the app calls.
package androidx.camera.view

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.widget.ImageView
import androidx.camera.core.Preview

/** A view that shows the camera preview. */
class PreviewView(context: Context) : ImageView(context) {
    private val main = Handler(Looper.getMainLooper())

    init {
        scaleType = ScaleType.CENTER_CROP
    }

    val surfaceProvider: Preview.SurfaceProvider = Preview.SurfaceProvider { frame ->
        main.post { setImageBitmap(frame) }
    }
}
