package com.meldenor.bro.chat

import com.meldenor.bro.preview.YOUTUBE_INFO_CACHE_COALESCE_WINDOW_MS
import com.meldenor.bro.preview.YouTubeVideoInfoClient
import com.meldenor.stream.core.chat.ChatMessage
import com.meldenor.stream.core.chat.ChatPlatform
import com.meldenor.stream.core.chat.ChatStatus
import com.meldenor.stream.core.chat.YouTubeBackoffClass
import com.meldenor.stream.core.chat.parseYouTubeChat
import com.meldenor.stream.core.chat.parseYouTubeVideoInfo
import com.meldenor.stream.core.chat.youTubeBackoffClass
import com.meldenor.stream.core.chat.youTubeChatErrorReason
import com.meldenor.stream.core.chatclient.ChatConnectionEvent
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.channelFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.distinctUntilChanged
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Polls YouTube Live Chat for a video, resolving its live chat id and keeping the
 * returned nextPageToken and pollingIntervalMillis.
 */
class YouTubeChatPoller(
    private val client: OkHttpClient,
    // The broadcast-binding probe; defaults to one sharing the chat client.
    private val videoInfoClient: YouTubeVideoInfoClient = YouTubeVideoInfoClient(client),
) {

    fun connect(videoId: String, apiKey: Flow<String>): Flow<ChatConnectionEvent> = channelFlow {
        var liveChatId: String? = null       // re-resolved whenever cleared
        var pageToken: String? = null
        var historyPending = true          // `true` until the first page is consumed
        var dividerSeq = 0                 // monotonic for the lifetime of this flow
        var sentChannelId: String? = null  // last ChannelId sent, to skip repeats

        // collectLatest cancels the running loop when a new key arrives, and distinctUntilChanged
        // keeps a repeated key from restarting it. The vars above outlive a key change, so a new
        // non-blank key reuses the attached chat id and page token.
        apiKey.distinctUntilChanged().collectLatest { key ->
            if (key.isBlank()) {
                // Only attachment state is cleared. sentChannelId and dividerSeq carry over, so
                // the same channel is not re-sent after re-enabling.
                liveChatId = null
                pageToken = null
                historyPending = true
                send(ChatConnectionEvent.Status(ChatStatus.Disabled))
                return@collectLatest
            }
            send(ChatConnectionEvent.Status(ChatStatus.Connecting))
            var failures = 0
            while (true) {
                // Resolve whenever we have no live chat id: the initial resolve, and the
                // re-attach after the chat ended or went offline. The same probe also
                // yields the video-bound channelId.
                if (liveChatId == null) {
                    val resolveBody = videoInfoClient.fetchBody(key, videoId, YOUTUBE_INFO_CACHE_COALESCE_WINDOW_MS)
                    val (info, err) = if (resolveBody != null) {
                        withContext(Dispatchers.Default) {
                            parseYouTubeVideoInfo(resolveBody) to youTubeChatErrorReason(resolveBody)
                        }
                    } else {
                        null to null
                    }
                    liveChatId = info?.activeLiveChatId
                    info?.channelId?.let { channelId ->
                        if (channelId != sentChannelId) {
                            send(ChatConnectionEvent.ChannelId(channelId))
                            sentChannelId = channelId
                        }
                    }
                    if (liveChatId == null) {
                        // The status reports the count before this failure, so the first retry
                        // shows 0. The back-off below sees the incremented count.
                        send(ChatConnectionEvent.Status(ChatStatus.Reconnecting(failures)))
                        failures++
                        delay(backoffFor(err, RESOLVE_RETRY_MS, failures))
                        continue
                    }
                    // Newly attached: the next poll must load the full backlog as history.
                    pageToken = null
                    failures = 0
                }
                // A local val is needed because the captured var cannot be smart-cast. After the
                // resolve above it is always non-null.
                val chatId = liveChatId ?: continue
                val fetched = fetchBody(liveChatUrl(chatId, pageToken, key))
                val body = fetched.body
                val (err, parsed) = if (body != null) {
                    withContext(Dispatchers.Default) {
                        youTubeChatErrorReason(body) to
                            (if (fetched.ok) parseYouTubeChat(body) else null)
                    }
                } else {
                    null to null
                }
                // An ended or missing chat is a detach, not a failure, so failures is not
                // incremented here.
                if (err == "liveChatEnded" || err == "liveChatNotFound") {
                    // Detach; loop back to re-resolve the next broadcast after
                    // RESOLVE_RETRY_MS, staying on the "waiting" status.
                    liveChatId = null
                    historyPending = true
                    send(ChatConnectionEvent.Status(ChatStatus.Reconnecting(failures)))
                    delay(RESOLVE_RETRY_MS)
                    continue
                }
                if (!fetched.ok || err != null || parsed == null) {
                    send(ChatConnectionEvent.Status(ChatStatus.Reconnecting(failures)))
                    failures++
                    delay(backoffFor(err, POLL_FLOOR_MS, failures))
                    continue
                }
                // A 200 can still carry offline semantics: detect before emitting Connected.
                val offline = parsed.offlineAt != null
                // An offline page still emits its messages below, but it neither reports Connected
                // nor resets failures.
                if (!offline) {
                    send(ChatConnectionEvent.Status(ChatStatus.Connected))
                    failures = 0
                }
                // The divider goes after the messages. dividerSeq keeps its id unique across
                // re-attaches, for example "-v1-0" and then "-v1-1".
                if (shouldStampYouTubeHistoryDivider(historyPending, parsed.messages)) {
                    send(
                        ChatConnectionEvent.Lines(
                            parsed.messages + historyDivider(videoId, dividerSeq, parsed.messages),
                        ),
                    )
                    dividerSeq++
                    historyPending = false
                } else {
                    // History is consumed even when no divider was stamped, so later pages are
                    // never treated as backlog.
                    historyPending = false
                    parsed.messages.forEach { send(ChatConnectionEvent.Line(it)) }
                }
                if (offline) {
                    // Drop the chat id so the next pass re-resolves and picks up the next
                    // broadcast instead of idling on the dead id.
                    liveChatId = null
                    historyPending = true
                    send(ChatConnectionEvent.Status(ChatStatus.Reconnecting(failures)))
                    delay(RESOLVE_RETRY_MS)
                    continue
                }
                // If a page has no token, the old one is kept, so the next poll does not reload
                // the backlog.
                pageToken = parsed.nextPageToken ?: pageToken
                // The server interval is honoured but floored: 1000ms or null both wait 3000ms,
                // and 8000ms waits 8000ms.
                delay(maxOf(parsed.pollingIntervalMillis ?: 0L, POLL_FLOOR_MS))
            }
        }
    }

    // A synthetic divider line placed after the messages loaded as history.
    private fun historyDivider(videoId: String, seq: Int, window: List<ChatMessage>): ChatMessage =
        ChatMessage(
            "bro-youtube-history-divider-$videoId-$seq",
            "",
            "loaded from history",
            null,
            epochMs = window.mapNotNull { it.epochMs }.maxOrNull(),
            platform = ChatPlatform.YOUTUBE,
            isDivider = true,
        )

    // Back-off to wait after a failure, chosen by the class of the error reason.
    internal fun backoffFor(reason: String?, base: Long, consecutiveFailures: Int = 0): Long =
        when (youTubeBackoffClass(reason)) {
            // With base 15s, failures 1 to 9 wait 15s each, and the 10th and later wait 120s until
            // a success resets the count.
            YouTubeBackoffClass.TRANSIENT ->
                if (consecutiveFailures >= RESOLVE_RETRY_ESCALATE_AFTER) RESOLVE_RETRY_SETTLED_MS else base
            YouTubeBackoffClass.QUOTA -> QUOTA_BACKOFF_MS
            YouTubeBackoffClass.OTHER_ERROR -> ERROR_BACKOFF_MS
        }

    /**
     * ok is false on a non-2xx response that still has a body, so its error reason can be read.
     * body is null when nothing was read or the cap was exceeded.
     */
    private data class YtFetch(val ok: Boolean, val body: String?)

    private suspend fun fetchBody(url: String): YtFetch = withContext(Dispatchers.IO) {
        /**
         * Any exception from the call or the read becomes YtFetch(false, null), which the loop
         * treats as a failed poll.
         */
        runCatching {
            val req = Request.Builder().url(url).header("Accept", "application/json").build()
            client.newCall(req).execute().use { resp ->
                // Cap peek so a malformed/oversized response can't balloon memory and
                // parse work inside body(); a cap breach is treated as a failed poll.
                val peek = resp.peekBody(MAX_YOUTUBE_RESPONSE_BYTES + 1)
                val bytes = peek.bytes()
                YtFetch(
                    resp.isSuccessful,
                    if (bytes.size > MAX_YOUTUBE_RESPONSE_BYTES) null
                    else String(bytes, Charsets.UTF_8),
                )
            }
        }.getOrDefault(YtFetch(false, null))
    }

    /**
     * A blank token is omitted so the first request starts from the backlog. HttpUrl encodes every
     * parameter value.
     */
    private fun liveChatUrl(liveChatId: String, pageToken: String?, key: String): String =
        "https://www.googleapis.com/youtube/v3/liveChat/messages".toHttpUrl().newBuilder()
            .addQueryParameter("liveChatId", liveChatId)
            .addQueryParameter("part", "snippet,authorDetails")
            .apply { if (!pageToken.isNullOrBlank()) addQueryParameter("pageToken", pageToken) }
            .addQueryParameter("key", key)
            .build().toString()

    private companion object {
        /** Floor on the inter-poll interval. */
        const val POLL_FLOOR_MS = 3_000L

        /** Back-off for an error that is neither transient nor quota-related. */
        const val ERROR_BACKOFF_MS = 15_000L

        /** How often to re-check for the next broadcast while no live chat is attached. */
        const val RESOLVE_RETRY_MS = 15_000L

        /** After this many consecutive transient failures, the transient back-off
         *  escalates to [RESOLVE_RETRY_SETTLED_MS]. */
        const val RESOLVE_RETRY_ESCALATE_AFTER = 10

        /** The settled back-off once [RESOLVE_RETRY_ESCALATE_AFTER] transient failures
         *  accumulate (~2 min). */
        const val RESOLVE_RETRY_SETTLED_MS = 120_000L

        /** Back-off for the quota error class. */
        const val QUOTA_BACKOFF_MS = 60_000L

        /** Upper bound on a YouTube response body the client will read. */
        const val MAX_YOUTUBE_RESPONSE_BYTES = 4L * 1024 * 1024
    }
}
