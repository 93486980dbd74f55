/*
 * On task failure, resumes the waiting coroutine with null and drops the exception itself.
 */
package com.calvenix.app

import com.google.android.gms.tasks.OnFailureListener

import kotlinx.coroutines.CancellableContinuation

internal class TokenFailureListener(private val cont: CancellableContinuation<String?>)
    : OnFailureListener {
    override fun onFailure(e: Exception) { cont.resume(null, null) }
}
