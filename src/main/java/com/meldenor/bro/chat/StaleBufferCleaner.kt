package com.meldenor.bro.chat

import android.util.Log
import java.util.concurrent.CancellationException
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.flow.FlowCollector

/**
 * Erases the chat buffers of sources that have left the monitored list.
 *
 * Keys whose removal failed are kept in [pendingRemoval] and retried on the next stream-list change.
 */
internal class StaleBufferCleaner(
    private val lastKeys: Ref.ObjectRef<Set<String>>,
    private val pendingRemoval: Ref.ObjectRef<Set<String>>,
    private val engine: BroChatEngine,
) : FlowCollector<Set<String>> {

    override suspend fun emit(value: Set<String>) {
        // Keys that left since the last list plus earlier failures not listed again, e.g. last
        // {a,b}, new {b,c}, pending {c,d} gives {a,d}.
        val removed = lastKeys.element + pendingRemoval.element - value
        lastKeys.element = value
        if (removed.isEmpty()) {
            pendingRemoval.element = emptySet()
            return
        }
        try {
            engine.chatBufferStore.remove(removed)
            pendingRemoval.element = emptySet()
        } catch (e: CancellationException) {
            // Rethrown so cancellation ends the coroutine rather than counting as a failed
            // cleanup.
            throw e
        } catch (e: Throwable) {
            Log.w("BroChatEngine", "chat buffer cleanup failed (will retry on the next stream-list change)", e)
            pendingRemoval.element = removed
        }
    }
}
