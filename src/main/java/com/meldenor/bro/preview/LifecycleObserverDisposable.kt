/*
 * Removes the given observer from the owner's lifecycle when Compose disposes the effect; the
 * lifecycle is looked up at dispose time, not at construction.
 */
package com.meldenor.bro.preview

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

class LifecycleObserverDisposable(
    private val lifecycleOwner: LifecycleOwner,
    private val observer: LifecycleEventObserver,
) : DisposableEffectResult {
    override fun dispose() = lifecycleOwner.lifecycle.removeObserver(observer)
}
