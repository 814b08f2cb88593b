package com.meldenor.stream.core.chatclient

import android.os.SystemClock

import com.meldenor.stream.core.chat.ChatMessage
import com.meldenor.stream.core.chat.ChatPlatform
import com.meldenor.stream.core.chat.ChatStatus
import com.meldenor.stream.core.chat.IrcMessage
import com.meldenor.stream.core.chat.ReconnectState
import com.meldenor.stream.core.chat.TwitchBadgeSet
import com.meldenor.stream.core.chat.afterSession
import com.meldenor.stream.core.chat.buildTwitchBadgeImageMap
import com.meldenor.stream.core.chat.flattenText
import com.meldenor.stream.core.chat.formatTwitchTime
import com.meldenor.stream.core.chat.onDrop
import com.meldenor.stream.core.chat.parseIrcLine
import com.meldenor.stream.core.chat.parseTwitchBadgeSets
import com.meldenor.stream.core.chat.parseTwitchBadges
import com.meldenor.stream.core.chat.parseTwitchEventFrame
import com.meldenor.stream.core.chat.reconnectStart
import com.meldenor.stream.core.chat.resetBackoff
import com.meldenor.stream.core.chat.sanitizeChat
import com.meldenor.stream.core.chat.sessionHeldMs
import com.meldenor.stream.core.chat.twitchGiftIsRedundant
import com.meldenor.stream.core.chat.twitchSegmentsFrom

import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong
import java.util.concurrent.atomic.AtomicReference

import kotlin.random.Random

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.buffer
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.callbackFlow

import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener

/**
 * The Twitch transport half of a chat pipeline: one anonymous Twitch
 * IRC-over-WebSocket session.
 *
 * Parsing and the backoff policy are the shared chat parsing and reconnect
 * helpers; this class only owns the OkHttp-backed WebSocket session. Whenever
 * the socket ends while the collector is still active it reconnects with the
 * backoff ladder (base 2s, cap 30s) and announces each attempt via
 * [ChatConnectionEvent.Status]. Collector cancellation closes the socket
 * normally.
 */
internal class TwitchChatConnector(
    private val client: OkHttpClient,
    private val maxNameLength: Int = MAX_NAME,
) {
    /** Short-timeout client for the badge REST calls. */
    private val restClient = client.newBuilder()
        .callTimeout(15, TimeUnit.SECONDS)
        .build()
    /**
     * Counter for local ids; it only grows, for the life of this connector.
     */
    private val fallbackId = AtomicLong(0)

    /**
     * Open + maintain a Twitch IRC session for [channel], reconnecting whenever
     * the socket ends. Cold: a collector starts one connection loop. The
     * `emotes` tag produces segmented text so Twitch built-in emotes render as
     * inline images.
     *
     * @param resumeFrom ladder state to continue from, with its backoff reset
     *   to the base delay. `null` starts a fresh ladder at the base delay.
     * @param onLadderUpdate reports the ladder state after each session end
     *   and after each drop.
     */
    fun connect(
        channel: String,
        resumeFrom: ReconnectState? = null,
        onLadderUpdate: ((ReconnectState) -> Unit)? = null,
    ): Flow<ChatConnectionEvent> = callbackFlow {
        // Normalizes input such as " #SomeChannel" to "somechannel" before the JOIN.
        val ch = channel.trim().lowercase().removePrefix("#")
        // A resumed ladder keeps its state with the backoff set back to the 2s base.
        var state = resumeFrom?.resetBackoff(INITIAL_BACKOFF_MS)
            ?: reconnectStart(INITIAL_BACKOFF_MS)
        // Declared outside the loop so the badge state, and with it the fetched sets, carries
        // across reconnects.
        val badgeState = AtomicReference(TwitchBadgeState())
        val globalBadgesInFlight = AtomicBoolean(false)
        // Also outside the loop, so the redundant-gift check sees gift origins from earlier
        // sessions.
        val giftOrigins = linkedSetOf<String>()
        var ws: WebSocket? = null
        try {
            while (isActive) {
                sendOrLog(TAG, ChatConnectionEvent.Status(ChatStatus.Connecting))
                // The in-flight flag stops a second global fetch while one is running; it is
                // cleared in finally, so a fetch that fails and leaves the sets empty is retried
                // on the next loop pass.
                if (badgeState.get().global.isEmpty() &&
                    globalBadgesInFlight.compareAndSet(false, true)) {
                    launch {
                        try {
                            val sets = fetchTwitchBadgeSets(TWITCH_BADGES_GLOBAL_URL)
                            applyGlobalBadgeSets(sets, badgeState)
                        } finally {
                            globalBadgesInFlight.set(false)
                        }
                    }
                }

                // Channel badges are requested at most once per session.
                val channelBadgesRequested = AtomicBoolean(false)
                // -1 until the socket's end is observed.
                val endAtMs = AtomicLong(-1L)
                // Stamped on the first joined IRC frame.
                val connectedAt = AtomicLong(0)
                val announcedConnected = AtomicBoolean(false)
                // Stamped on every frame.
                val lastAliveAt = AtomicLong(0)
                val closed = CompletableDeferred<Unit>()
                val req = Request.Builder().url(IRC_WS_URL).build()
                ws = client.newWebSocket(
                    req,
                    object : WebSocketListener() {
                        override fun onOpen(ws: WebSocket, response: Response) {
                            // Anonymous IRC login; tags/commands capabilities carry
                            // color, badges and emotes.
                            ws.send("CAP REQ :twitch.tv/tags twitch.tv/commands")
                            // The upper bound is exclusive, so the suffix lies in 1000..99998.
                            ws.send("NICK justinfan${Random.nextInt(1000, 99999)}")
                            ws.send("JOIN #$ch")
                        }

                        override fun onMessage(ws: WebSocket, text: String) {
                            lastAliveAt.set(SystemClock.elapsedRealtime())
                            // Frames are CRLF-joined lines; one WS frame can carry many.
                            for (raw in text.split("\r\n")) {
                                if (raw.isEmpty()) continue
                                handleLine(
                                    ws,
                                    raw,
                                    connectedAt,
                                    announcedConnected,
                                    giftOrigins,
                                    badgeState,
                                    channelBadgesRequested,
                                )
                            }
                        }

                        override fun onClosing(ws: WebSocket, code: Int, reason: String) {
                            // Server started closing — finish the close handshake normally.
                            markEndObserved(endAtMs)
                            // Closing from our side completes the handshake, and onClosed then
                            // releases the loop.
                            ws.close(NORMAL_CLOSE, null)
                        }

                        override fun onClosed(ws: WebSocket, code: Int, reason: String) {
                            markEndObserved(endAtMs)
                            // "server went away" — let the loop reconnect.
                            closed.complete(Unit)
                        }

                        // No end stamp here; the loop reads the held time from lastAliveAt
                        // instead.
                        override fun onFailure(ws: WebSocket, t: Throwable, response: Response?) {
                            closed.complete(Unit)
                        }
                    },
                )
                try {
                    closed.await()
                } finally {
                    ws?.close(NORMAL_CLOSE, null)
                    // Cleared so the outer finally and awaitClose do not close this socket a
                    // second time.
                    ws = null

                    // -1 means neither onClosing nor onClosed ran; onFailure never stamps it, so a
                    // failed socket measures its held time up to the last frame seen.
                    val endedMs = endAtMs.get()
                    val endObserved = endedMs != -1L
                    // The session is held until the observed end, else until the last frame.
                    val heldMs = sessionHeldMs(connectedAt.get(), if (endObserved) endedMs else lastAliveAt.get())
                    // The ladder is updated in this finally block, so a session that ends by
                    // cancellation is still reported to onLadderUpdate.
                    state = state.afterSession(heldMs, endObserved, INITIAL_BACKOFF_MS)
                    invokeLadderUpdate(TAG, onLadderUpdate, state)
                }
                // On cancellation the loop stops here, with no drop step, no Reconnecting status
                // and no delay.
                if (!isActive) break
                val (step, next) = state.onDrop(MAX_BACKOFF_MS)
                state = next
                invokeLadderUpdate(TAG, onLadderUpdate, state)
                sendOrLog(TAG, ChatConnectionEvent.Status(ChatStatus.Reconnecting(step.attempt)))
                // The delay is cancellable, so a collector that stops during the wait ends the
                // loop at once.
                delay(step.waitMs)
            }
        } finally {
            ws?.close(NORMAL_CLOSE, null)
        }

        // callbackFlow requires awaitClose before the block returns; closing again here also
        // covers a socket still open at that point.
        awaitClose { ws?.close(NORMAL_CLOSE, null) }
    }.buffer(CHAT_EVENT_BUFFER_CAPACITY)

    private fun ProducerScope<ChatConnectionEvent>.handleLine(
        ws: WebSocket,
        line: String,
        connectedAt: AtomicLong,
        announcedConnected: AtomicBoolean,
        giftOrigins: MutableSet<String>,
        badgeState: AtomicReference<TwitchBadgeState>,
        channelBadgesRequested: AtomicBoolean,
    ) {
        val irc = parseIrcLine(line) ?: return
        // A blank room-id counts as absent and starts no channel fetch.
        val roomId = irc.tags["room-id"]?.takeIf { it.isNotBlank() }
        if (roomId != null &&
            badgeState.get().channel.isEmpty() &&
            channelBadgesRequested.compareAndSet(false, true)) {
            // The channel flag is never reset, so a failed channel fetch is retried only by the
            // next session, which gets a fresh flag.
            launch {
                val sets = fetchTwitchBadgeSets(twitchBadgesChannelUrl(roomId))
                applyChannelBadgeSets(sets, badgeState)
            }
        }
        when (irc.command) {
            "PING" -> {
                // Server keepalive on an idle room — answer it. Not a message
                // line, so it is deliberately NOT evidence the join succeeded.
                ws.send("PONG :${irc.trailing ?: ""}")
            }
            "JOIN" -> {
                // Our own JOIN echo: the channel is reachable.
                markConnected(connectedAt, announcedConnected)
            }
            "PRIVMSG" -> {
                markConnected(connectedAt, announcedConnected)
                // Uses the badge images known when this frame arrives; later fetches do not update
                // it.
                sendOrLog(TAG, ChatConnectionEvent.Line(buildMessage(irc, badgeState.get().images)))
            }
            "USERNOTICE" -> {
                markConnected(connectedAt, announcedConnected)
                // Event frame → message line, unless it is a redundant gift notice.
                if (twitchGiftIsRedundant(irc, giftOrigins)) return
                // The fallback counter is shared with buildMessage, so local ids stay unique
                // across both paths within this connector.
                parseTwitchEventFrame(irc, fallbackId.getAndIncrement(), maxNameLength, MAX_CONTENT)?.let {
                    sendOrLog(TAG, ChatConnectionEvent.Line(it))
                }
            }
        }
    }

    /** A frame proves the join succeeded: stamp ONCE and announce connected (idempotent). */
    private fun ProducerScope<ChatConnectionEvent>.markConnected(
        connectedAt: AtomicLong,
        announcedConnected: AtomicBoolean,
    ) {
        // Only the first call stamps; elapsedRealtime is monotonic, so the held time is unaffected
        // by wall-clock changes.
        connectedAt.compareAndSet(0, SystemClock.elapsedRealtime())
        if (announcedConnected.compareAndSet(false, true)) {
            sendOrLog(TAG, ChatConnectionEvent.Status(ChatStatus.Connected))
        }
    }

    /** Map a PRIVMSG [IrcMessage] to the shared [ChatMessage]. */
    internal fun buildMessage(irc: IrcMessage, badgeImages: Map<String, String> = emptyMap()): ChatMessage {
        // Segment the raw trailing text against the `emotes` tag BEFORE any
        // sanitize, so Twitch emote images are spliced by substring index and
        // only the resulting text is sanitized.
        val segments = twitchSegmentsFrom(
            text = irc.trailing ?: "",
            emotesTag = irc.tags["emotes"],
            maxLen = MAX_CONTENT,
        )
        val displayName = irc.tags["display-name"]?.takeIf { it.isNotBlank() } ?: irc.nick ?: ""
        val sentTs = irc.tags["tmi-sent-ts"]
        return ChatMessage(
            id = irc.tags["id"]?.takeIf { it.isNotBlank() } ?: "twitch-local-${fallbackId.getAndIncrement()}",
            sender = sanitizeChat(displayName, maxNameLength).ifBlank { "?" },
            content = segments.flattenText().take(MAX_CONTENT),
            colorHex = irc.tags["color"]?.takeIf { it.isNotBlank() },
            time = formatTwitchTime(sentTs),
            epochMs = sentTs?.trim()?.toLongOrNull() ?: System.currentTimeMillis(),
            platform = ChatPlatform.TWITCH,
            segments = segments,
            badges = parseTwitchBadges(irc.tags["badges"], badgeImages),
        )
    }

    /** Cancellation propagates; any other failure yields no badge sets. */
    private suspend fun fetchTwitchBadgeSets(url: String): List<TwitchBadgeSet> = withContext(Dispatchers.IO) {
        try {
            val request = Request.Builder().url(url).header("Accept", "application/json").build()
            restClient.newCall(request).await().use { response ->
                if (!response.isSuccessful) return@withContext emptyList()
                parseTwitchBadgeSets(response.boundedBadgesBody() ?: return@withContext emptyList())
            }
        } catch (error: kotlinx.coroutines.CancellationException) {
            throw error
        } catch (_: Throwable) {
            emptyList()
        }
    }

    internal fun applyGlobalBadgeSets(sets: List<TwitchBadgeSet>, badgeState: AtomicReference<TwitchBadgeState>) {
        // An empty fetch result never replaces global sets already held, and the image map is
        // always rebuilt from both the global and the channel sets.
        badgeState.updateAndGet { state ->
            if (sets.isEmpty() && state.global.isNotEmpty()) state else state.copy(
                global = sets,
                images = buildTwitchBadgeImageMap(sets, state.channel),
            )
        }
    }

    internal fun applyChannelBadgeSets(sets: List<TwitchBadgeSet>, badgeState: AtomicReference<TwitchBadgeState>) {
        // Same rule as the global sets: an empty result keeps the channel sets already held.
        badgeState.updateAndGet { state ->
            if (sets.isEmpty() && state.channel.isNotEmpty()) state else state.copy(
                channel = sets,
                images = buildTwitchBadgeImageMap(state.global, sets),
            )
        }
    }

    /** The body as text, or null when it is larger than [MAX_BADGES_RESPONSE_BYTES]. */
    private fun Response.boundedBadgesBody(): String? {
        // Peeking one byte past the limit tells an oversize body apart from one of exactly the
        // limit: 64 KiB is 65536 bytes, so 65537 are peeked and any result longer than 65536 is
        // rejected.
        val peeked = peekBody(MAX_BADGES_RESPONSE_BYTES + 1)
        val bytes = peeked.bytes()
        if (bytes.size.toLong() > MAX_BADGES_RESPONSE_BYTES) return null
        // A Content-Type without a charset parameter, or no Content-Type at all, decodes as UTF-8.
        val charset = peeked.contentType()?.charset(Charsets.UTF_8) ?: Charsets.UTF_8
        return String(bytes, charset)
    }

    private companion object {
        const val TAG = "TwitchChatConnector"
        const val IRC_WS_URL = "wss://irc-ws.chat.twitch.tv:443"
        const val NORMAL_CLOSE = 1000
        const val MAX_CONTENT = 500
        const val MAX_NAME = 50
        const val TWITCH_BADGES_GLOBAL_URL =
            "https://api.chatbridge.example/v1/twitch/badges/global"
        /**
         * 64 KiB, i.e. 65536 bytes.
         */
        const val MAX_BADGES_RESPONSE_BYTES = 64 * 1024L
        fun twitchBadgesChannelUrl(broadcasterId: String): String =
            "https://api.chatbridge.example/v1/twitch/badges/channel/$broadcasterId"
        /**
         * Backoff ladder bounds: a 2s base and a 30s cap.
         */
        const val INITIAL_BACKOFF_MS = 2000L
        const val MAX_BACKOFF_MS = 30000L
    }
}
