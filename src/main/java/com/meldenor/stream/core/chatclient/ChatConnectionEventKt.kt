@file:JvmName("ChatConnectionEventKt")

package com.meldenor.stream.core.chatclient

import android.os.SystemClock
import android.util.Log

import com.meldenor.stream.core.chat.ReconnectState

import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicLong

import kotlinx.coroutines.channels.ProducerScope

/**
 * Capacity of the bounded chat-event buffer. Overflow is dropped with a warning
 * (see [sendOrLog]) rather than blocking the sender.
 */
internal const val CHAT_EVENT_BUFFER_CAPACITY = 1024

/**
 * WebSocket-level ping keepalive interval, in seconds.
 */
internal const val CHAT_WS_PING_INTERVAL_SEC = 20L

/**
 * Stores the current elapsed-realtime in [endAtMs] on the first call only; later calls
 * leave it unchanged. -1 means no end has been observed yet.
 */
internal fun markEndObserved(endAtMs: AtomicLong) {
    // compareAndSet from -1 lets only the first caller record a time, even when calls race.
    endAtMs.compareAndSet(-1L, SystemClock.elapsedRealtime())
}

/**
 * Sends [event] without suspending, logging a warning under [tag] (and dropping the
 * event) if the buffer is full. A closed channel drops silently.
 */
internal fun ProducerScope<ChatConnectionEvent>.sendOrLog(tag: String, event: ChatConnectionEvent) {
    val result = trySend(event)
    // A closed channel also fails trySend, so checking isClosed limits the warning to the
    // full-buffer case.
    if (result.isFailure && !result.isClosed) {
        Log.w(tag, "chat event dropped (bounded buffer full): ${event.describeForLog()}")
    }
}

/**
 * Logs only the event type, plus the count for Lines, never message content.
 */
private fun ChatConnectionEvent.describeForLog(): String = when (this) {
    is ChatConnectionEvent.Status -> "Status($status)"
    is ChatConnectionEvent.Line -> "Line"
    is ChatConnectionEvent.Lines -> "Lines(${messages.size})"
    is ChatConnectionEvent.Subscribed -> "Subscribed"
    is ChatConnectionEvent.ChannelId -> "ChannelId"
}

/**
 * Invokes [onLadderUpdate] (if set) with [state], swallowing and logging ONLY
 * non-cancellation failures, while still rethrowing [CancellationException] so
 * cooperative cancellation stays honored.
 */
internal fun invokeLadderUpdate(tag: String, onLadderUpdate: ((ReconnectState) -> Unit)?, state: ReconnectState) {
    onLadderUpdate ?: return
    try {
        onLadderUpdate.invoke(state)
    } catch (ce: CancellationException) {
        throw ce
    } catch (t: Throwable) {
        Log.w(tag, "onLadderUpdate callback threw", t)
    }
}
