// Stand-in for CameraX (a device part, not served here): only the members the app calls.
package androidx.camera.lifecycle

import android.content.Context
import android.graphics.Bitmap
import android.graphics.ImageFormat
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageProxy
import androidx.camera.core.Preview
import androidx.camera.core.UseCase
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import com.calvenix.stubs.camerax.CameraScene
import com.google.common.util.concurrent.Futures
import com.google.common.util.concurrent.ListenableFuture
import java.nio.ByteBuffer

/**
 * Binds use cases to a lifecycle. While bound, the stand-in camera takes a frame from
 * [CameraScene] every 100 ms: the preview gets the picture, the analysis a YUV_420_888 frame whose
 * Y plane holds the picture's luminance.
 */
class ProcessCameraProvider private constructor() {

    private val bound = mutableListOf<UseCase>()
    private var worker: Thread? = null

    @Synchronized
    fun bindToLifecycle(owner: LifecycleOwner, selector: CameraSelector, vararg useCases: UseCase) {
        // The selector is ignored here and nothing is returned, whereas CameraX returns the Camera
        // it bound.
        bound += useCases
        owner.lifecycle.addObserver(LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_DESTROY) unbindAll()
        })
        if (worker == null) {
            worker = Thread({ runCamera() }, "camera-stand-in").apply { isDaemon = true; start() }
        }
    }

    @Synchronized
    fun unbindAll() {
        bound.clear()
        worker?.interrupt()
        worker = null
    }

    private fun runCamera() {
        try {
            while (!Thread.currentThread().isInterrupted) {
                val picture = CameraScene.picture
                if (picture != null) {
                    val useCases = synchronized(this) { bound.toList() }
                    for (useCase in useCases) {
                        when (useCase) {
                            is Preview -> useCase.deliver(picture)
                            is ImageAnalysis -> useCase.deliver(frameOf(picture))
                        }
                    }
                }
                Thread.sleep(100)
            }
        } catch (_: InterruptedException) {
        }
    }

    private fun frameOf(picture: Bitmap): ImageProxy {
        val w = picture.width
        val h = picture.height
        val pixels = IntArray(w * h)
        picture.getPixels(pixels, 0, w, 0, 0, w, h)
        val y = ByteArray(w * h) { i ->
            val p = pixels[i]
            ((((p shr 16) and 0xFF) * 299 + ((p shr 8) and 0xFF) * 587 + (p and 0xFF) * 114) / 1000).toByte()
        }
        // Every chroma sample is 128, so analysed frames carry no colour, unlike a real camera's.
        val chroma = ByteArray((w / 2) * (h / 2)) { 128.toByte() }
        fun plane(bytes: ByteArray, stride: Int) = object : ImageProxy.PlaneProxy {
            override val buffer: ByteBuffer = ByteBuffer.wrap(bytes)
            override val rowStride = stride
            override val pixelStride = 1
        }
        val planes = arrayOf<ImageProxy.PlaneProxy>(plane(y, w), plane(chroma, w / 2), plane(chroma.copyOf(), w / 2))
        return object : ImageProxy {
            override val format = ImageFormat.YUV_420_888
            override val width = w
            override val height = h
            override val planes = planes
            // Closing does nothing here, whereas CameraX holds back the next analysis frame under
            // keep-only-latest until the last one is closed.
            override fun close() {}
        }
    }

    companion object {
        private val instance by lazy { ProcessCameraProvider() }

        @JvmStatic
        fun getInstance(context: Context): ListenableFuture<ProcessCameraProvider> =
            Futures.immediateFuture(instance)
    }
}
