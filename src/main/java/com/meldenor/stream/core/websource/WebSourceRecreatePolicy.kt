package com.meldenor.stream.core.websource

sealed class RecreateDecision {
    data class Retry(val delayMs: Long) : RecreateDecision()
    data object GiveUp : RecreateDecision()
}

/**
 * Counts renderer crashes per source: retries with a doubling delay, then gives up and calls
 * [onGiveUp] once the retries are spent.
 */
class WebSourceRecreatePolicy(private val onGiveUp: (String) -> Unit) {
    private val failures = HashMap<String, Int>()

    private companion object {
        const val MAX_RETRIES = 3
        const val BASE_DELAY_MS = 1_000L
    }

    fun onRendererGone(id: String): RecreateDecision {
        val count = failureCount(id) + 1
        failures[id] = count
        if (count > MAX_RETRIES) {
            onGiveUp(id)
            return RecreateDecision.GiveUp
        }
        return RecreateDecision.Retry(BASE_DELAY_MS shl (count - 1))
    }

    fun failureCount(id: String): Int = failures[id] ?: 0

    fun forget(id: String) {
        failures.remove(id)
    }
}
