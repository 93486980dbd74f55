// Stand-in for CameraX (a device part, not served here): only the members the app calls.
package androidx.camera.core

import java.nio.ByteBuffer

/** One camera frame: its format, size and planes; closed once analysed. */
interface ImageProxy : AutoCloseable {
    val format: Int
    val width: Int
    val height: Int
    val planes: Array<PlaneProxy>

    interface PlaneProxy {
        val buffer: ByteBuffer
        val rowStride: Int
        val pixelStride: Int
    }

    override fun close()
}
