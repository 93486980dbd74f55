/*
 * Forwards each Play services success result to a wrapped lambda.
 */
package com.calvenix.app

import com.google.android.gms.tasks.OnSuccessListener

internal class SuccessListenerAdapter(private val func: (Any?) -> Unit)
    : OnSuccessListener<Any?> {
    override fun onSuccess(result: Any?) = func(result)
}
