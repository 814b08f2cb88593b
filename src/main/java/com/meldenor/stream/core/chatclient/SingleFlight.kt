package com.meldenor.stream.core.chatclient

import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CompletableDeferred

/**
 * Concurrent [resolve] calls for the same key share one run of the block: the first caller runs
 * it and the others wait for its answer. When that run throws or its caller is cancelled, every
 * waiting call returns its own default.
 */
class SingleFlight<K : Any, V> {
    private val inFlight = ConcurrentHashMap<K, CompletableDeferred<Any?>>()

    @Suppress("UNCHECKED_CAST")
    suspend fun <R : V?> resolve(key: K, default: R, block: suspend () -> R): R {
        val mine = CompletableDeferred<Any?>()
        inFlight.putIfAbsent(key, mine)?.let { running ->
            val answer = running.await()
            return if (answer === NoAnswer) default else answer as R
        }
        var answer: Any? = NoAnswer
        try {
            return block().also { answer = it }
        } catch (e: CancellationException) {
            throw e
        } catch (t: Throwable) {
            return default
        } finally {
            // Removed before completing, so a call that starts after this answer runs afresh.
            inFlight.remove(key, mine)
            mine.complete(answer)
        }
    }

    private object NoAnswer
}
