package com.meldenor.stream.core.chatclient

import android.os.SystemClock
import com.meldenor.stream.core.chat.ChatStatus
import com.meldenor.stream.core.chat.ReconnectState
import com.meldenor.stream.core.chat.SubscriberBadgeTier
import com.meldenor.stream.core.chat.afterSession
import com.meldenor.stream.core.chat.onDrop
import com.meldenor.stream.core.chat.reconnectStart
import com.meldenor.stream.core.chat.resetBackoff
import com.meldenor.stream.core.chat.sessionHeldMs
import com.meldenor.stream.core.chatclient.KickChatConnector.ResolveOutcome
import java.util.concurrent.atomic.AtomicLong
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.channels.awaitClose
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener

    /**
     * Long-lived reconnecting Pusher WS connection. The channel IDs are
     * resolved again on every attempt. [scope] is the producer scope, so
     * cancelling it cancels the loop. The reconnect-ladder state is threaded
     * in via [resumeFrom] and handed back via [onLadderUpdate].
     */
    internal suspend fun KickChatConnector.runConnection(
        scope: ProducerScope<ChatConnectionEvent>,
        resumeFrom: ReconnectState?,
        slug: String,
        onLadderUpdate: ((ReconnectState) -> Unit)?,
    ) {
        // Resume from a previous ladder if one was handed in, with its backoff
        // reset; otherwise start a fresh one.
        var state: ReconnectState = resumeFrom?.resetBackoff(KickChatConnector.INITIAL_BACKOFF_MS)
            ?: reconnectStart(KickChatConnector.INITIAL_BACKOFF_MS)
        // Held outside the loop so the outer catch and awaitClose can close the current socket; it
        // is null between sessions.
        var socket: WebSocket? = null
        // The socket is closed when the loop fails or is cancelled, and again
        // once the producer scope closes (via `awaitClose`).
        try {
        while (scope.isActive) {
            scope.sendOrLog("KickChatConnector",
                ChatConnectionEvent.Status(ChatStatus.Connecting)
            )
            // Fresh per attempt, so tiers and the refresh job from an earlier session never carry
            // over.
            val liveTiers = AtomicReference<List<SubscriberBadgeTier>>(emptyList())
            val tierRefreshJob = AtomicReference<Job?>(null)
            val outcome = resolveIds(
                slug,
                backgroundScope = scope,
                onFreshTiers = { liveTiers.set(it) },
                onBackgroundJob = { tierRefreshJob.set(it) },
            )
            // Resolution can finish after cancellation; stop before emitting anything further.
            if (!scope.isActive) break
            val ids = when (outcome) {
                is ResolveOutcome.Success -> outcome.ids
                is ResolveOutcome.NotFound -> {
                    scope.sendOrLog("KickChatConnector",
                        ChatConnectionEvent.Status(ChatStatus.NotFound)
                    )
                    // NotFound ends the loop for good and is never retried; control falls through
                    // to the final close and awaitClose.
                    break
                }
                // Any other outcome is treated as a drop and retried.
                else -> null
            }
            if (ids != null) {
                liveTiers.set(ids.subscriberBadgeTiers)

                val connectedAt = AtomicLong(0L)
                // Last time the socket was seen alive: set on every inbound frame.
                val lastAliveAt = AtomicLong(0L)
                // Set when a close callback fires, i.e. the end of the stream was
                // observed. -1 = not ended.
                val endAtMs = AtomicLong(-1L)
                // Completed by whichever of onClosed or onFailure fires first; later complete
                // calls have no effect.
                val closed = CompletableDeferred<Unit>()
                val request = Request.Builder()
                    .url(KickChatConnector.PUSHER_URL)
                    .build()
                val ws = client.newWebSocket(request, object : WebSocketListener() {
                    override fun onMessage(ws: WebSocket, text: String) {
                        lastAliveAt.set(SystemClock.elapsedRealtime())
                        // The job is read on every frame, so one set after the socket opened is
                        // still seen.
                        handleFrame(scope, ws, text, ids, liveTiers, tierRefreshJob.get(), connectedAt)
                    }
                    // Answer the close frame so OkHttp tears down in an orderly
                    // way and onClosed fires.
                    override fun onClosing(ws: WebSocket, code: Int, reason: String) { markEndObserved(endAtMs); ws.close(KickChatConnector.NORMAL_CLOSE, null) }
                    override fun onClosed(ws: WebSocket, code: Int, reason: String) { markEndObserved(endAtMs); closed.complete(Unit) }
                    // A failure does not mark the end as observed, so the held time runs only to
                    // the last frame seen.
                    override fun onFailure(ws: WebSocket, t: Throwable, r: Response?) { closed.complete(Unit) }
                })
                socket = ws

                // Closes the socket, advances the ladder from how long the
                // session held, reports it and returns the new ladder state.
                fun finish(): ReconnectState {
                    // Closing an already closing socket is harmless, so this runs for every end
                    // path.
                    ws.close(KickChatConnector.NORMAL_CLOSE, null)
                    socket = null
                    val ended = endAtMs.get() != -1L
                    val held = sessionHeldMs(
                        connectedAtMs = connectedAt.get(),
                        // ended observed → that instant; otherwise → last frame seen.
                        lastAliveAtMs = if (ended) endAtMs.get() else lastAliveAt.get(),
                    )
                    val advanced = state.afterSession(
                        sessionHeldMs = held,
                        endedObserved = ended,
                        sessionHeldThresholdMs = 2_000L,
                    )
                    invokeLadderUpdate("KickChatConnector", onLadderUpdate, advanced)
                    return advanced
                }
                try {
                    closed.await()
                } catch (e: Throwable) {
                    // Interrupted while waiting — update the ladder and rethrow
                    // so the coroutine unwinds.
                    finish()
                    throw e
                }
                state = finish()
            }
            // Checked again so a cancelled scope skips the Reconnecting status and the wait.
            if (!scope.isActive) break
            // Disconnected: advance the ladder, surface the attempt count and
            // wait before the next attempt.
            val (step, nextState) = state.onDrop(KickChatConnector.MAX_BACKOFF_MS)
            state = nextState
            invokeLadderUpdate("KickChatConnector", onLadderUpdate, state)
            scope.sendOrLog("KickChatConnector",
                ChatConnectionEvent.Status(ChatStatus.Reconnecting(step.attempt))
            )
            // The delay is cancellable; cancellation here goes to the outer catch, which closes
            // any socket.
            delay(step.waitMs)
        }
        } catch (e: Throwable) {
            socket?.close(KickChatConnector.NORMAL_CLOSE, null)
            throw e
        }
        socket?.close(KickChatConnector.NORMAL_CLOSE, null)
        scope.awaitClose { socket?.close(KickChatConnector.NORMAL_CLOSE, null) }
    }
