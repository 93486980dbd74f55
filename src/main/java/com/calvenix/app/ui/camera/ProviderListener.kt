/*
 * Resumes a suspended coroutine with the camera provider once its ListenableFuture completes, when
 * run as the future's listener.
 */
package com.calvenix.app.ui.camera

import androidx.camera.lifecycle.ProcessCameraProvider
import com.google.common.util.concurrent.ListenableFuture
import kotlinx.coroutines.CancellableContinuation

internal class ProviderListener(
    private val cont: CancellableContinuation<ProcessCameraProvider>,
    private val future: ListenableFuture<ProcessCameraProvider>,
) : Runnable {
    /**
     * runCatching turns a failing get() into a failure result, so the coroutine resumes with that
     * exception.
     */
    override fun run() { cont.resumeWith(runCatching { future.get() }) }
}
