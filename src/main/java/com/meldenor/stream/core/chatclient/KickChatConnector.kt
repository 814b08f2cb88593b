package com.meldenor.stream.core.chatclient

import android.os.SystemClock
import android.util.Log
import com.meldenor.stream.core.chat.ChatEventKind
import com.meldenor.stream.core.chat.ChatMessage
import com.meldenor.stream.core.chat.ChatPlatform
import com.meldenor.stream.core.chat.ChatStatus
import com.meldenor.stream.core.chat.ReconnectState
import com.meldenor.stream.core.chat.SubscriberBadgeTier
import com.meldenor.stream.core.chat.flattenText
import com.meldenor.stream.core.chat.formatKickTime
import com.meldenor.stream.core.chat.kickCelebrationText
import com.meldenor.stream.core.chat.optNullableRaw
import com.meldenor.stream.core.chat.parseChatSegments
import com.meldenor.stream.core.chat.parseKickBadges
import com.meldenor.stream.core.chat.parseKickEventFrame
import com.meldenor.stream.core.chat.parseKickTimeMs
import com.meldenor.stream.core.chat.sanitizeChat
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicLong
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.buffer
import kotlinx.coroutines.flow.callbackFlow
import okhttp3.HttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import org.json.JSONObject

/**
 * Reads a Kick channel's chat anonymously over Kick's public Pusher socket. The channel's numeric
 * ids (chatroom, channel, user) and subscriber badge tiers are resolved from its slug first,
 * optionally through a persistent [KickIdCache].
 */
class KickChatConnector(
    /**
     * The caller's OkHttpClient. The WS reuses it; REST calls run on a [OkHttpClient.newBuilder]
     * clone with a per-call timeout so resolution/history can't hang indefinitely.
     */
    internal val client: OkHttpClient,
    /** Also surface Kick channel events (gifts, subs, hosts, rewards) as chat lines. */
    private val includeEvents: Boolean = true,
    /**
     * Optional persistent slug → ids cache. Null = no persistent cache.
     */
    private val idCache: KickIdCache? = null,
    /** Cap applied to sanitized usernames. */
    private val maxNameLength: Int = MAX_NAME,
) {
    /** Source of fallback ids for messages that arrive without one. */
    private val fallbackId = AtomicLong(0L)

    /** Slugs whose ids this instance has already resolved fresh. */
    private val slugsResolvedFreshThisInstance: ConcurrentHashMap.KeySetView<String, Boolean> =
        ConcurrentHashMap.newKeySet()

    /**
     * The 15 s callTimeout covers the whole call, from connect through reading the body.
     */
    internal val restClient = client.newBuilder().callTimeout(15L, TimeUnit.SECONDS).build()

    /** Concurrent resolves of the same slug share one request. */
    private val resolveDedup = SingleFlight<String, ResolveOutcome>()

    /** Consecutive not-found answers per slug from background refreshes of cached ids. */
    internal val notFoundStreak = ConcurrentHashMap<String, Int>()

    /**
     * Streams [slug]'s chat lines and connection status, reconnecting with backoff until
     * collection stops.
     */
    fun connect(
        slug: String,
        resumeFrom: ReconnectState? = null,
        onLadderUpdate: ((ReconnectState) -> Unit)? = null,
    ): Flow<ChatConnectionEvent> = callbackFlow {
        runConnection(this, resumeFrom, slug, onLadderUpdate)
    }.buffer(CHAT_EVENT_BUFFER_CAPACITY)

    internal fun handleFrame(
        scope: ProducerScope<ChatConnectionEvent>,
        ws: WebSocket,
        text: String,
        ids: KickIds,
        liveTiers: AtomicReference<List<SubscriberBadgeTier>>,
        tierRefreshJob: Job?,
        connectedAt: AtomicLong,
    ) {
        // Frames that aren't JSON are dropped.
        val root = try {
            JSONObject(text)
        } catch (t: Throwable) {
            return
        }
        when (root.optString("event")) {
            "pusher:connection_established" -> {
                ws.send("""{"event":"pusher:subscribe","data":{"auth":"","channel":"chatrooms.${ids.chatroomId}.v2"}}""")
                if (includeEvents) {
                    ws.send("""{"event":"pusher:subscribe","data":{"auth":"","channel":"chatroom_${ids.chatroomId}"}}""")
                    // The broadcaster's `channel_<id>` feed carries channel-level events.
                    if (ids.channelId > 0) {
                        ws.send("""{"event":"pusher:subscribe","data":{"auth":"","channel":"channel_${ids.channelId}"}}""")
                    }
                }
            }
            "pusher:ping" -> ws.send("""{"event":"pusher:pong","data":{}}""")
            "pusher_internal:subscription_succeeded" -> {
                // Only the v2 chatroom subscription marks the session connected. Acks for the
                // event channels are ignored.
                if (root.optString("channel") != "chatrooms.${ids.chatroomId}.v2") return
                // compareAndSet stamps only the first ack. Any nonzero value makes the loop reset
                // backoff after this session ends.
                connectedAt.compareAndSet(0L, SystemClock.elapsedRealtime())
                scope.sendOrLog(TAG, ChatConnectionEvent.Status(ChatStatus.Connected))
                // Once the background id refresh has settled, fall back to the resolved ids'
                // tiers if it delivered none.
                scope.launch {
                    // A null job returns at once. Otherwise the cached tiers are applied only if
                    // the refresh delivered none, so fresh tiers are never overwritten.
                    tierRefreshJob?.join()
                    if (liveTiers.get().isEmpty()) liveTiers.set(ids.subscriberBadgeTiers)
                    sendSubscribedEvent(tierRefreshJob, scope, ids, liveTiers)
                }
            }
            "App\\Events\\ChatMessageEvent",
            "GiftedSubscriptionsEvent",
            "KicksGifted",
            "App\\Events\\StreamHostEvent",
            "RewardRedeemedEvent",
            "App\\Events\\SubscriptionEvent",
                -> {
                // The payload arrives as a JSON string inside the frame and is parsed a second
                // time. Unparseable payloads are dropped.
                val data = try {
                    JSONObject(root.optString("data"))
                } catch (t: Throwable) {
                    return
                }
                // Chat lines are parsed with the live tier ladder so sub badges render; other
                // event frames go through the shared event parser.
                if (root.optString("event") == "App\\Events\\ChatMessageEvent") {
                    val message = if (data.optString("type") == "celebration") {
                        parseCelebration(data)
                    } else {
                        parseMessage(data, liveTiers.get())
                    }
                    scope.sendOrLog(TAG, ChatConnectionEvent.Line(message))
                } else if (includeEvents) {
                    parseKickEventFrame(
                        eventType = root.optString("event"),
                        data = data,
                        nowMs = System.currentTimeMillis(),
                        idSuffix = fallbackId.getAndIncrement(),
                        maxName = maxNameLength,
                        maxContent = MAX_CONTENT,
                    )?.let { scope.sendOrLog(TAG, ChatConnectionEvent.Line(it)) }
                }
            }
        }
    }

    internal fun parseMessage(
        data: JSONObject,
        subscriberBadgeTiers: List<SubscriberBadgeTier> = emptyList(),
    ): ChatMessage {
        val sender = data.optJSONObject("sender")
        val segments = parseChatSegments(data.optString("content"), MAX_CONTENT)
        // A blank created_at becomes null. The timestamp then falls back to the current time when
        // parsing yields nothing.
        val createdAt = data.optString("created_at").takeIf { it.isNotBlank() }
        // Plain-text form of the parsed segments, capped.
        val text = segments.flattenText().take(MAX_CONTENT)
        // Neither the id nor the username is ever blank: a missing id gets a "local-N" id, and a
        // missing username shows "?".
        return ChatMessage(
            id = data.optString("id").ifBlank { "local-${fallbackId.getAndIncrement()}" },
            sender = sanitizeChat(sender?.optString("username").orEmpty(), maxNameLength)
                .ifBlank { "?" },
            content = text,
            colorHex = sender?.optJSONObject("identity")?.optString("color")
                ?.takeIf { it.isNotBlank() },
            time = createdAt.formatKickTime(),
            epochMs = createdAt.parseKickTimeMs() ?: System.currentTimeMillis(),
            platform = ChatPlatform.KICK,
            segments = segments,
            // Badges come from the sender only; subscriber tiers resolve against this channel's ladder.
            badges = parseKickBadges(sender, subscriberBadgeTiers),
        )
    }

    /**
     * Kick `celebration` chat messages (e.g. sub anniversaries), rendered as a subscription event
     * with the months from `metadata.celebration` and the sender's optional note.
     */
    private fun parseCelebration(data: JSONObject): ChatMessage {
        val sender = data.optJSONObject("sender")
        val username = sanitizeChat(sender?.optString("username").orEmpty(), maxNameLength)
            .ifBlank { "?" }
        // Missing metadata or a missing celebration gives 0 months.
        val totalMonths = data.optJSONObject("metadata")
            ?.optJSONObject("celebration")?.optInt("total_months", 0) ?: 0
        // The message's own `content` is the sender's note — same sanitize/cap as regular body text.
        val note = data.optNullableRaw("content")
            ?.let { parseChatSegments(it, MAX_CONTENT) }?.flattenText()?.let { sanitizeChat(it, MAX_CONTENT) }
            ?.takeIf { it.isNotBlank() }
        val createdAt = data.optString("created_at").takeIf { it.isNotBlank() }
        return ChatMessage(
            id = data.optString("id").ifBlank { "kick-celeb-${fallbackId.getAndIncrement()}" },
            sender = username,
            content = kickCelebrationText(username, totalMonths, note),
            colorHex = null,
            epochMs = createdAt.parseKickTimeMs() ?: System.currentTimeMillis(),
            platform = ChatPlatform.KICK,
            event = ChatEventKind.SUBSCRIPTION,
        )
    }

    /**
     * Best-effort backfill of the channel's recent chat from Kick's public history endpoint.
     * Every failure degrades to an empty list.
     */
    suspend fun fetchRecentHistory(
        channelId: String,
        subscriberBadgeTiers: List<SubscriberBadgeTier> = emptyList(),
    ): List<ChatMessage> = withContext(Dispatchers.IO) {
        try {
            val url = HttpUrl.Builder()
                .scheme("https")
                .host("kick.com")
                .addPathSegments("api/v2/channels")
                .addPathSegment(channelId)
                .addPathSegment("messages")
                .build()
            val request = Request.Builder().url(url).header("User-Agent", BROWSER_UA).build()
            restClient.newCall(request).execute().use { response ->
                val body = if (response.isSuccessful) response.peekBoundedBody("kick history $channelId") else null
                val messages = body?.let { JSONObject(it) }?.optJSONObject("data")?.optJSONArray("messages")
                if (messages == null) {
                    emptyList()
                } else {
                    (0 until messages.length()).mapNotNull { i ->
                        messages.optJSONObject(i)?.let { parseMessage(it, subscriberBadgeTiers) }
                    }
                }
            }
        } catch (e: CancellationException) {
            throw e
        } catch (t: Throwable) {
            Log.w(TAG, "kick history fetch failed for $channelId", t)
            emptyList()
        }
    }

    /** Reads the body up to [MAX_RESPONSE_BYTES]; a larger body is rejected with null. */
    internal fun Response.peekBoundedBody(context: String): String? {
        // Peeking one byte past the cap is what makes an oversized body detectable: with the
        // 4194304 B cap, a 4194305-byte read means the body is too large, while a body of exactly
        // 4194304 B still passes.
        val body = peekBody(MAX_RESPONSE_BYTES + 1)
        val bytes = body.bytes()
        if (bytes.size > MAX_RESPONSE_BYTES) {
            Log.w(TAG, "$context: response exceeded the $MAX_RESPONSE_BYTES B cap \u2014 rejected (not a network drop)")
            return null
        }
        // The charset comes from Content-Type when the server declares one, and is UTF-8
        // otherwise.
        return String(bytes, body.contentType()?.charset(Charsets.UTF_8) ?: Charsets.UTF_8)
    }

    /** Looks up the streamer's Kick user id for [slug]. */
    suspend fun resolveChannelId(slug: String): IdLookup<Long> =
        when (val outcome = resolveIds(slug, requireConfirmed = true)) {
            is ResolveOutcome.Success -> outcome.ids.kickUserId?.let { IdLookup.Found(it) } ?: IdLookup.Failed
            ResolveOutcome.NotFound -> IdLookup.NotFound
            ResolveOutcome.Transient -> IdLookup.Failed
        }

    /**
     * Resolve chatroom/channel/user ids for [slug]. Usable cached ids are served directly and
     * refreshed — in [backgroundScope] when given, otherwise inline; without usable cached ids the
     * slug is resolved over the network.
     */
    internal suspend fun resolveIds(
        slug: String,
        requireConfirmed: Boolean = false,
        backgroundScope: CoroutineScope? = null,
        onFreshTiers: ((List<SubscriberBadgeTier>) -> Unit)? = null,
        onBackgroundJob: ((Job) -> Unit)? = null,
    ): ResolveOutcome {
        suspend fun freshnessResolve(): ResolveOutcome =
            resolveDedup.resolve(slug, ResolveOutcome.Transient) {
                // Streak bookkeeping runs inside the shared flight, so one network answer is
                // counted once however many callers joined it.
                resolveIdsOnce(slug).also { outcome ->
                    when (outcome) {
                        is ResolveOutcome.Success -> notFoundStreak.remove(slug)
                        // The streak starts at 1 on the first not-found and rises by one each time
                        // after. Any Success removes it.
                        ResolveOutcome.NotFound -> notFoundStreak.merge(slug, 1) { a, b -> a + b }
                        ResolveOutcome.Transient -> Unit
                    }
                }
            }

        fun applyFreshnessOutcome(outcome: ResolveOutcome) {
            if (outcome is ResolveOutcome.Success) {
                slugsResolvedFreshThisInstance.add(slug)
                onFreshTiers?.invoke(outcome.ids.subscriberBadgeTiers)
            }
        }

        val cached = cachedIds(slug)
        // The cache is unusable for confirmed lookups when it has no streamer user id.
        if (cached != null &&
            kickCacheUsable(cached.channelIdConfirmed, requireConfirmed) &&
            !(requireConfirmed && cached.kickUserId == null)
        ) {
            // Only inline callers reach this shortcut. Once this instance has a fresh answer for
            // the slug, later inline lookups serve the cache without a network call.
            if (backgroundScope == null && slug in slugsResolvedFreshThisInstance) {
                return ResolveOutcome.Success(cachedKickIds(cached))
            }
            // After repeated not-found refreshes the cache is only trusted if the fresh resolve can't answer.
            if ((notFoundStreak[slug] ?: 0) >= NOT_FOUND_GRACE) {
                val outcome = freshnessResolve()
                applyFreshnessOutcome(outcome)
                return when (outcome) {
                    is ResolveOutcome.Success, ResolveOutcome.NotFound -> outcome
                    ResolveOutcome.Transient -> {
                        // A Transient answer clears the streak, so the next lookup goes back to
                        // serving the cache first.
                        notFoundStreak.remove(slug)
                        ResolveOutcome.Success(cachedKickIds(cached))
                    }
                }
            }
            // The cache is returned at once. The job is handed back so the connect loop can wait
            // for it before choosing a tier ladder.
            if (backgroundScope != null) {
                val job = backgroundScope.launch { applyFreshnessOutcome(freshnessResolve()) }
                onBackgroundJob?.invoke(job)
                return ResolveOutcome.Success(cachedKickIds(cached))
            }
            val outcome = freshnessResolve()
            applyFreshnessOutcome(outcome)
            // Inline refresh: NotFound and Transient both still serve the cached ids. NotFound
            // only adds to the streak checked above.
            return outcome as? ResolveOutcome.Success ?: ResolveOutcome.Success(cachedKickIds(cached))
        }
        val outcome = resolveDedup.resolve(slug, ResolveOutcome.Transient) { resolveIdsOnce(slug) }
        // Success and NotFound both count as a fresh answer for this instance. Only Transient
        // leaves the slug unmarked, so it is asked again next time.
        if (outcome !is ResolveOutcome.Transient) slugsResolvedFreshThisInstance.add(slug)
        return outcome
    }

    private fun cachedKickIds(cached: CachedKickIds): KickIds = KickIds(
        cached.chatroomId,
        cached.channelId,
        cached.channelIdConfirmed,
        cached.kickUserId,
        cached.subscriberBadgeTiers,
    )

    private suspend fun cachedIds(slug: String): CachedKickIds? {
        val cache = idCache ?: return null
        return try {
            cache.get(slug)
        } catch (e: CancellationException) {
            throw e
        } catch (t: Throwable) {
            // A failed cache read is treated as a miss, which falls through to a network resolve.
            Log.w(TAG, "kick id cache: failed to read cached ids for $slug", t)
            null
        }
    }

    internal suspend fun cacheIfSuccess(slug: String, outcome: ResolveOutcome) {
        val cache = idCache ?: return
        if (outcome !is ResolveOutcome.Success) return
        try {
            cache.put(
                slug,
                CachedKickIds(
                    outcome.ids.chatroomId,
                    outcome.ids.channelId,
                    outcome.ids.channelIdConfirmed,
                    outcome.ids.kickUserId,
                    outcome.ids.subscriberBadgeTiers,
                ),
            )
        } catch (e: CancellationException) {
            throw e
        } catch (t: Throwable) {
            // A failed cache write is only logged; the resolved outcome is still returned.
            Log.w(TAG, "kick id cache: failed to persist ids for $slug", t)
        }
    }

    /**
     * channelId is 0 when unknown. Tiers default to empty when the source provides none.
     */
    data class KickIds(
        val chatroomId: Long,
        val channelId: Long,
        val channelIdConfirmed: Boolean,
        /** The streamer's Kick user id, when known. */
        val kickUserId: Long?,
        /** Subscriber badge tiers on this channel's own ladder. */
        val subscriberBadgeTiers: List<SubscriberBadgeTier> = emptyList(),
    )

    /**
     * Transient outcomes are retried by callers; NotFound is treated as final by connect.
     */
    sealed interface ResolveOutcome {
        data class Success(val ids: KickIds) : ResolveOutcome
        data object NotFound : ResolveOutcome
        data object Transient : ResolveOutcome
    }

    internal companion object {
        const val TAG = "KickChatConnector"

        const val BROWSER_UA =
            "Mozilla/5.0 (Linux; Android 14) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/124.0 Mobile Safari/537.36"

        /** Reconnect backoff bounds. */
        const val INITIAL_BACKOFF_MS = 2000L
        const val MAX_BACKOFF_MS = 30000L

        /**
         * Consecutive not-found refreshes after which cached ids are no longer served without a
         * fresh resolve first.
         */
        const val NOT_FOUND_GRACE = 2

        /** Default username cap. */
        const val MAX_NAME = 50

        /** Cap on message text length. */
        const val MAX_CONTENT = 500

        /** Cap on any REST response body. */
        const val MAX_RESPONSE_BYTES = 4194304L

        /**
         * This is the WebSocket normal-closure status code.
         */
        const val NORMAL_CLOSE = 1000

        const val PUSHER_URL =
            "wss://ws-us2.pusher.com/app/PUSHER_APP_KEY?protocol=7&client=js&version=8.4.0-rc2&flash=false"
    }
}
