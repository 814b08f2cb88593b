package com.meldenor.bro.preview

import com.meldenor.stream.core.chat.ChannelStatus
import com.meldenor.stream.core.platform.parseYouTubeStatus
import java.net.URLEncoder
import java.nio.charset.StandardCharsets
import java.util.concurrent.TimeUnit
import kotlin.math.min
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okio.Buffer

/**
 * Resolves `https://www.youtube.com/@<handle>/live` to a live video id by scanning the
 * returned page for the current video's live marker.
 *
 * The whole fetch, including the blocking `newCall().execute()`, runs on `Dispatchers.IO`.
 */
class YouTubeChannelResolver(
    private val client: OkHttpClient = defaultClient(),
    /**
     * Hydrates the resolved live id's viewer count + start time when a key is present — the
     * scrape ([parseYouTubeLive]) only yields the bare id. Built on the same [client].
     */
    private val videoInfoClient: YouTubeVideoInfoClient = YouTubeVideoInfoClient(client),
) {
    /**
     * Resolve [rawChannel] (a handle, with or without a leading `@`).
     *
     * When [apiKey] is non-blank and the channel is live, the viewer count + start time are
     * filled in. That lookup is best-effort behind a hard timeout: any missing/failed/empty
     * result degrades to the bare `Live(videoId, null, null)` shape. An invalid handle, an HTTP
     * error or a thrown exception yields [YouTubeResolution.Failed].
     */
    suspend fun resolve(
        rawChannel: String,
        apiKey: String = "",
        detailsMaxAgeMs: Long = 0L,
    ): YouTubeResolution = withContext(Dispatchers.IO) {
        val handle = rawChannel.trim().removePrefix("@")
        if (!HANDLE_RE.matches(handle)) {
            return@withContext YouTubeResolution.Failed("Enter a valid YouTube handle.")
        }
        try {
            val req = Request.Builder()
                .url("https://www.youtube.com/@${encodeHandle(handle)}/live")
                .header("User-Agent", BROWSER_UA)
                .header("Accept-Language", "en-US,en;q=0.9")
                .build()
            // The 404 check must come before isSuccessful, because a 404 is unsuccessful too and
            // would otherwise get the generic HTTP message. use closes the response on every
            // branch, including early returns from parsing.
            val scraped = client.newCall(req).execute().use { resp ->
                when {
                    resp.code == 404 -> YouTubeResolution.Failed("No YouTube channel “@$handle”.")
                    !resp.isSuccessful -> YouTubeResolution.Failed("YouTube returned HTTP ${resp.code}.")
                    else -> parseLiveStreaming(resp)
                }
            }
            // Hydrate only a live scrape, and only with a key. Everything else is returned untouched.
            if (scraped is YouTubeResolution.Live && apiKey.isNotBlank()) {
                enrichWithLiveDetails(scraped, apiKey, detailsMaxAgeMs)
            } else {
                scraped
            }
        } catch (t: Throwable) {
            // Any throw from the request or the streamed read ends up here and becomes Failed. A
            // hydration failure never does, because fetchLiveDetails already turns it into null.
            YouTubeResolution.Failed("Couldn't reach YouTube (${t.message ?: "network error"}).")
        }
    }

    /**
     * Fill a live channel's null viewer/start from the official API, behind a hard timeout.
     * Any missing/failed/empty result returns [live] unchanged (the bare shape).
     */
    private suspend fun enrichWithLiveDetails(
        live: YouTubeResolution.Live,
        apiKey: String,
        maxAgeMs: Long,
    ): YouTubeResolution.Live {
        // A non-Live status, a null status or a failed lookup all keep the bare scraped shape.
        val status = fetchLiveDetails(live.videoId, apiKey, maxAgeMs) as? ChannelStatus.Live
            ?: return live
        // copy keeps the scraped videoId and replaces only the viewer count and start time.
        return live.copy(viewerCount = status.viewers, startEpochMs = status.startedAtMs)
    }

    /** `parseYouTubeStatus(body)` under a hard timeout, or null on any miss/timeout/throw. */
    private suspend fun fetchLiveDetails(
        videoId: String,
        apiKey: String,
        maxAgeMs: Long,
    ): ChannelStatus? = runCatching {
        // withTimeoutOrNull gives null after 5 s, and runCatching turns a thrown error into null,
        // so neither reaches resolve.
        withTimeoutOrNull(STATUS_CALL_TIMEOUT_MS) {
            videoInfoClient.fetchBody(apiKey, videoId, maxAgeMs)
        }?.let(::parseYouTubeStatus)
    }.getOrNull()

    /**
     * Bounded read → [parseYouTubeLive]. The accumulated body is re-parsed every [CHUNK_BYTES]
     * and at EOF, returning as soon as it parses as live; otherwise the final parse is returned.
     */
    private fun parseLiveStreaming(resp: Response): YouTubeResolution {
        val source = resp.body.source()
        val body = Buffer()
        val html = StringBuilder()
        var total = 0L
        var sinceParse = 0L
        var eof = false
        while (total < MAX_RESPONSE_BYTES && !eof) {
            // This read size keeps total at or under the cap. For example, with 10 KiB left under
            // 4 MiB, at most 10 KiB is requested.
            val read = source.read(body, min(CHUNK_BYTES, MAX_RESPONSE_BYTES - total))
            if (read == -1L) {
                eof = true
            } else {
                total += read
                sinceParse += read
                // readUtf8 drains the buffer, so it holds only the newest chunk and is never
                // decoded twice.
                html.append(body.readUtf8())
            }
            // Parsing every 64 KiB lets a live page return early. The 4 MiB cap means at most 64
            // parses before the final one.
            if (eof || sinceParse >= CHUNK_BYTES) {
                when (val resolution = parseYouTubeLive(html)) {
                    is YouTubeResolution.Live -> return resolution
                    else -> sinceParse = 0L
                }
            }
        }
        // This final parse is reached when the cap stops the loop without an EOF.
        return parseYouTubeLive(html)
    }

    companion object {
        private const val BROWSER_UA =
            "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/126.0 Safari/537.36"

        private const val CHUNK_BYTES = 64L * 1024
        /**
         * 4 MiB is 4,194,304 bytes. Nothing past this is read.
         */
        private const val MAX_RESPONSE_BYTES = 4L * 1024 * 1024

        /** Hard cap on the hydration call. */
        private const val STATUS_CALL_TIMEOUT_MS = 5_000L

        /**
         * The handle must be 3 to 30 characters long, using only Unicode letters, marks, digits,
         * '.', '_' or '-'.
         */
        internal val HANDLE_RE = Regex("^[\\p{L}\\p{M}\\p{N}._-]{3,30}$")

        private fun defaultClient(): OkHttpClient = OkHttpClient.Builder()
            .callTimeout(15, TimeUnit.SECONDS)
            .build()

        /**
         * URLEncoder uses form encoding, which turns spaces into '+'. In a URL path that must be
         * %20. A literal '+' is already encoded as %2B, so it is unaffected.
         */
        internal fun encodeHandle(handle: String): String =
            URLEncoder.encode(handle, StandardCharsets.UTF_8.name()).replace("+", "%20")

        /**
         * Auto-playing, muted, toolbar-suppressed embed for a resolved live [videoId];
         * `playsinline` keeps playback in-frame.
         */
        fun embedUrl(videoId: String): String =
            "https://www.youtube.com/embed/$videoId?autoplay=1&mute=1&playsinline=1&controls=0&rel=0&modestbranding=1"
    }
}
