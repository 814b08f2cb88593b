package com.meldenor.stream.core.chat

/**
 * The connectors' reconnect ladder: [attempt] counts drops since the last session that held,
 * [backoffMs] is the wait before the next attempt and [baseMs] the wait it starts over at.
 */
data class ReconnectState(val attempt: Int, val backoffMs: Long, val baseMs: Long)

/** One drop on the ladder: the attempt number to announce and the wait before it. */
data class ReconnectStep(val attempt: Int, val waitMs: Long)

fun reconnectStart(baseMs: Long): ReconnectState = ReconnectState(0, baseMs, baseMs)

/** Keeps the attempt count with the wait set back to [baseMs]. */
fun ReconnectState.resetBackoff(baseMs: Long): ReconnectState = copy(backoffMs = baseMs, baseMs = baseMs)

/** How long a session held: from [connectedAtMs] to [lastAliveAtMs]; 0 when it never connected. */
fun sessionHeldMs(connectedAtMs: Long, lastAliveAtMs: Long): Long =
    if (connectedAtMs == 0L) 0L else (lastAliveAtMs - connectedAtMs).coerceAtLeast(0L)

/**
 * A session that held at least [sessionHeldThresholdMs] starts the ladder over. [endedObserved]
 * only tells how [sessionHeldMs] was measured (to the observed end, or to the last frame seen).
 */
fun ReconnectState.afterSession(
    sessionHeldMs: Long,
    endedObserved: Boolean,
    sessionHeldThresholdMs: Long,
): ReconnectState =
    if (sessionHeldMs >= sessionHeldThresholdMs) reconnectStart(baseMs) else this

/** Takes the current wait as this drop's step and doubles the next one, up to [maxBackoffMs]. */
fun ReconnectState.onDrop(maxBackoffMs: Long): Pair<ReconnectStep, ReconnectState> =
    ReconnectStep(attempt + 1, backoffMs) to
        copy(attempt = attempt + 1, backoffMs = (backoffMs * 2).coerceAtMost(maxBackoffMs))
