package com.calvenix.network

/**
 * Notifica l'avanzamento del caricamento del file.
 */
internal class CalvenixApiClientUploadProgress(private val onProgress: (Float) -> Unit, private val progress: Float) {
    /**
     * Passes the stored value straight to the callback, on the calling thread.
     */
    operator fun invoke() {
        onProgress(progress)
    }
}
