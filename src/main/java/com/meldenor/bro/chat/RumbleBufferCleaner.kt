package com.meldenor.bro.chat

import android.util.Log
import com.meldenor.bro.chat.BroChatEngine.Companion.RUMBLE_SOURCE_KEY
import java.util.concurrent.CancellationException
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.flow.FlowCollector

/**
 * Erases the Rumble chat buffer once Rumble stops being configured.
 *
 * A failed erase is remembered in [pendingClear] and retried on the next config change.
 */
internal class RumbleBufferCleaner(
    private val wasConfigured: Ref.BooleanRef,
    private val pendingClear: Ref.BooleanRef,
    private val engine: BroChatEngine,
) : FlowCollector<Boolean> {

    override suspend fun emit(value: Boolean) {
        // Clears on a true-to-false change or to retry a failed clear while Rumble stays
        // unconfigured; false to false with nothing pending, or true again, does nothing.
        val clear = !value && (wasConfigured.element || pendingClear.element)
        wasConfigured.element = value
        if (!clear) {
            pendingClear.element = false
            return
        }
        try {
            engine.chatBufferStore.remove(setOf(RUMBLE_SOURCE_KEY))
            pendingClear.element = false
        } catch (e: CancellationException) {
            // Rethrown so cancellation ends the coroutine rather than being retried as a failed
            // clear.
            throw e
        } catch (e: Throwable) {
            Log.w("BroChatEngine", "Rumble chat buffer cleanup failed (will retry on the next config change)", e)
            pendingClear.element = true
        }
    }
}
