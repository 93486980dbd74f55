/*
 * Scans CameraX frames for QR codes with ZXing and passes each non-blank decoded text to onQr.
 * analyze reads only the luminance plane of YUV frames and feeds it to one shared reader. It
 * resets the reader after every attempt and closes every frame, whatever the outcome.
 */
package com.calvenix.app.ui.components

import android.graphics.ImageFormat

import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageProxy

import com.google.zxing.BarcodeFormat
import com.google.zxing.BinaryBitmap
import com.google.zxing.DecodeHintType
import com.google.zxing.MultiFormatReader
import com.google.zxing.NotFoundException
import com.google.zxing.PlanarYUVLuminanceSource
import com.google.zxing.common.HybridBinarizer

/**
 * Analizador de QR usando ZXing sobre el plano Y de la imagen.
 */
internal class QrCodeAnalyzer(
    val onQr: (String) -> Unit
) : ImageAnalysis.Analyzer {

    // Solo busca códigos QR
    private val reader = MultiFormatReader().apply {
        // The hint limits decoding to QR codes, so other barcode formats are not looked for.
        setHints(mapOf(DecodeHintType.POSSIBLE_FORMATS to listOf(BarcodeFormat.QR_CODE)))
    }

    override fun analyze(image: ImageProxy) {
        try {
            // Frames in any other format match no branch, so they are skipped but still closed.
            when (image.format) {
                ImageFormat.YUV_420_888,
                ImageFormat.YUV_422_888,
                ImageFormat.YUV_444_888 -> {
                    val yBuffer = image.planes[0].buffer
                    val data = ByteArray(yBuffer.remaining())
                    yBuffer.get(data)

                    // With width 640 and row stride 768, the crop uses 640 columns while rows are
                    // stepped 768 bytes apart, so the padding bytes are left out.
                    val width = image.width.coerceAtMost(image.planes[0].rowStride)
                    val source = PlanarYUVLuminanceSource(
                        data,
                        image.planes[0].rowStride,
                        image.height,
                        0, 0,
                        width,
                        image.height,
                        false
                    )

                    val binaryBitmap = BinaryBitmap(HybridBinarizer(source))

                    try {
                        val result = reader.decodeWithState(binaryBitmap)
                        val text = result?.text
                        if (!text.isNullOrBlank()) {
                            onQr(text)
                        }
                    } catch (_: NotFoundException) {
                        // No QR en este frame, silencioso
                    } finally {
                        // This runs on success and on failure, so each frame starts from a freshly
                        // reset reader.
                        reader.reset()
                    }
                }
            }
        } catch (e: Exception) {
            // Silently ignore analysis errors
        } finally {
            // Closing the frame lets CameraX deliver the next one.
            image.close()
        }
    }
}
