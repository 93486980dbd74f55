/*
 * Returned from a Compose disposable effect so that, when the effect leaves composition, the given
 * observer is removed from the owner's lifecycle and stops receiving events.
 */
package com.calvenix.app.ui.main

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

class BatteryObserverDisposable(
    private val batteryLifecycleOwner: LifecycleOwner,
    private val observer: LifecycleEventObserver,
) : DisposableEffectResult {
    override fun dispose() {
        batteryLifecycleOwner.lifecycle.removeObserver(observer)
    }
}
