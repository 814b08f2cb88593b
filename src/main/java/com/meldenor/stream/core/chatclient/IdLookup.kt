package com.meldenor.stream.core.chatclient

import kotlinx.coroutines.delay

/**
 * Answer of an id lookup: the id, an affirmative "no such user", or [Failed] ("don't know",
 * worth asking again).
 */
sealed interface IdLookup<out T> {
    data class Found<out T>(val value: T) : IdLookup<T>
    data object NotFound : IdLookup<Nothing>
    data object Failed : IdLookup<Nothing>
}

/** Tries of [retryResolve] in all: one retry after each failure but the last. */
private const val RESOLVE_ATTEMPTS = 3

/** Pause before each retry in [retryResolve]. */
private const val RESOLVE_RETRY_DELAY_MS = 2_000L

/**
 * Runs [block] until it answers: [IdLookup.Found] gives its value and [IdLookup.NotFound] null at
 * once; [IdLookup.Failed] is retried after [RESOLVE_RETRY_DELAY_MS], up to [RESOLVE_ATTEMPTS]
 * tries, then gives null.
 */
suspend fun <T> retryResolve(block: suspend () -> IdLookup<T>): T? {
    repeat(RESOLVE_ATTEMPTS) { attempt ->
        when (val lookup = block()) {
            is IdLookup.Found -> return lookup.value
            IdLookup.NotFound -> return null
            IdLookup.Failed -> if (attempt < RESOLVE_ATTEMPTS - 1) delay(RESOLVE_RETRY_DELAY_MS)
        }
    }
    return null
}
