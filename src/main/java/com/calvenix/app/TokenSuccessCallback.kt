/*
 * Resumes the suspended caller with the token it is invoked with, null included.
 */
package com.calvenix.app

import kotlinx.coroutines.CancellableContinuation

internal class TokenSuccessCallback(private val cont: CancellableContinuation<String?>)
    : Function1<String?, Unit> {
    override fun invoke(token: String?) { cont.resume(token, null) }
}
