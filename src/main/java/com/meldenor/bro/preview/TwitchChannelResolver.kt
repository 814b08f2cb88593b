package com.meldenor.bro.preview

import java.time.Instant
import java.util.concurrent.TimeUnit
import kotlin.random.Random
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/**
 * Resolves a Twitch channel name to a live HLS master-playlist URL:
 *
 *  1. POST gql.twitch.tv to classify the channel (live / offline / not found).
 *  2. POST gql.twitch.tv (web Client-Id) for the `PlaybackAccessToken`
 *     → (value, signature).
 *  3. GET usher.ttvnw.net /api/channel/hls/{channel}.m3u8 with token+sig.
 *     usher 404 ≡ offline.
 *
 * The parsing helpers are top-level and work on plain response bodies.
 */
class TwitchChannelResolver(
    private val client: OkHttpClient = defaultClient(),
) {

    /** Full resolve: classify the channel, get a token, then fetch the usher master URL. */
    suspend fun resolve(rawChannel: String): TwitchResolution = withContext(Dispatchers.IO) {
        // Example: "  @Foo_Bar " becomes "foo_bar". "@" is stripped before "#", so "@#x" becomes
        // "x", but "#@x" keeps "@x" and then fails NAME_RE.
        val channel = rawChannel.trim().lowercase()
            .removePrefix("@").removePrefix("#")
        if (!NAME_RE.matches(channel)) {
            return@withContext TwitchResolution.Failed("Enter a valid Twitch channel name.")
        }
        // queryChannelState turns its own failures into Indeterminate, so anything caught here
        // comes from the token request or the usher fetch.
        runCatching {
            // Classify the channel first; only a live channel asks for a token.
            when (val state = queryChannelState(channel)) {
                TwitchChannelState.NotFound ->
                    TwitchResolution.Failed("No Twitch channel named “$channel”.")

                TwitchChannelState.Indeterminate ->
                    TwitchResolution.Failed("Couldn't reach Twitch for “$channel” — try again.")

                TwitchChannelState.Offline -> TwitchResolution.Offline

                is TwitchChannelState.Live -> when (val result = requestAccessToken(channel)) {
                    TokenResult.TransientError,
                    TokenResult.NoToken,
                    ->
                        // A live channel that can't hand out a token must not be
                        // called Offline; surface a retryable issue instead.
                        TwitchResolution.Failed("Couldn't reach Twitch for “$channel” — try again.")

                    is TokenResult.Ok -> {
                        val url = buildUsherUrl(channel, result.token)
                        val request = Request.Builder()
                            .url(url)
                            .header("User-Agent", BROWSER_UA)
                            .build()
                        client.newCall(request).execute().use { response ->
                            when {
                                // GQL can report live while usher already answers 404, for example
                                // when a stream has just ended; treat that as Offline, not as an
                                // error.
                                response.code == 404 -> TwitchResolution.Offline
                                !response.isSuccessful -> TwitchResolution.Failed(
                                    "Twitch returned HTTP ${response.code}.",
                                )
                                // Only the head of the body matters, so the 2 MiB peek is enough.
                                // A 2xx body that isn't a playlist counts as Offline.
                                response.peekBody(MAX_RESPONSE_BYTES).string()
                                    .trimStart().startsWith("#EXTM3U") ->
                                    TwitchResolution.Live(
                                        url,
                                        state.meta.viewerCount,
                                        state.meta.startEpochMs,
                                    )
                                else -> TwitchResolution.Offline
                            }
                        }
                    }
                }
            }
        }.getOrElse { e ->
            TwitchResolution.Failed(
                "Couldn't reach Twitch (${e.message ?: "network error"}).",
            )
        }
    }

    // --- Classify the channel. One query, no token. ----------------
    // Distinguishes a definitive NotFound (user null, no errors) from Indeterminate
    // (malformed/partial/error-carrying), and returns live stream metadata.
    internal fun queryChannelState(login: String): TwitchChannelState {
        // ${'$'} puts a literal "$" into the raw string; a bare $login would be read as a Kotlin
        // template.
        val query = """query(${'$'}login:String!){user(login:${'$'}login){id stream{id viewersCount createdAt}}}"""
        val body = JSONObject()
            .put("query", query)
            .put("variables", JSONObject().put("login", login))
            .toString()
        val request = Request.Builder()
            .url(GQL_URL)
            .header("Client-ID", WEB_CLIENT_ID)
            .header("User-Agent", BROWSER_UA)
            .post(body.toRequestBody(JSON_MEDIA_TYPE))
            .build()
        // Any network/timeout/IO failure here means we couldn't classify the
        // channel — Indeterminate, not a crash.
        return try {
            // A non-2xx response returns from inside use, so the response is still closed.
            client.newCall(request).execute().use { response ->
                if (!response.isSuccessful) return TwitchChannelState.Indeterminate
                // A body over MAX_RESPONSE_BYTES is cut off, fails to parse, and so classifies as
                // Indeterminate.
                parseTwitchChannelState(response.peekBody(MAX_RESPONSE_BYTES).string())
            }
        } catch (_: Throwable) {
            TwitchChannelState.Indeterminate
        }
    }

    // ----------------------------------------------------------------- token

    internal fun requestAccessToken(login: String): TokenResult {
        val body = JSONObject()
            .put("operationName", "PlaybackAccessToken")
            .put(
                "extensions",
                JSONObject().put(
                    "persistedQuery",
                    JSONObject()
                        .put("version", 1)
                        .put("sha256Hash", PLAYBACK_ACCESS_TOKEN_HASH),
                ),
            )
            .put(
                "variables",
                JSONObject()
                    .put("isLive", true)
                    .put("login", login)
                    .put("isVod", false)
                    .put("vodID", "")
                    .put("playerType", "embed"),
            )
            .toString()
        val request = Request.Builder()
            .url(GQL_URL)
            .header("Client-ID", WEB_CLIENT_ID)
            .header("User-Agent", BROWSER_UA)
            .post(body.toRequestBody(JSON_MEDIA_TYPE))
            .build()
        client.newCall(request).execute().use { response ->
            if (!response.isSuccessful) return TokenResult.TransientError
            // A body cut off at 2 MiB fails to parse and falls through to TransientError.
            val json = response.peekBody(MAX_RESPONSE_BYTES).string()
            parseTwitchAccessToken(json)?.let { return TokenResult.Ok(it) }
            // No token → either a clean null token (data present, token null,
            // no errors) → NoToken, or an error response (errors / no data)
            // → TransientError.
            val root = runCatching { JSONObject(json) }.getOrNull()
            val data = root?.optJSONObject("data")
            val hasErrors = (root?.optJSONArray("errors")?.length() ?: 0) > 0
            // NoToken needs the key to be present and explicitly null, and no errors. A missing
            // key, a missing data object or any error means TransientError.
            return if (data != null && data.has("streamPlaybackAccessToken") &&
                data.isNull("streamPlaybackAccessToken") && !hasErrors
            ) {
                TokenResult.NoToken
            } else {
                TokenResult.TransientError
            }
        }
    }

    // -------------------------------------------------------------- usher url

    internal fun buildUsherUrl(login: String, token: TwitchAccessToken): String =
        "https://usher.ttvnw.net/api/channel/hls/$login.m3u8".toHttpUrl().newBuilder()
            .addQueryParameter("client_id", WEB_CLIENT_ID)
            .addQueryParameter("token", token.value)
            .addQueryParameter("sig", token.signature)
            .addQueryParameter("allow_source", "true")
            .addQueryParameter("allow_audio_only", "true")
            .addQueryParameter("fast_bread", "true")
            .addQueryParameter("playlist_include_framerate", "true")
            .addQueryParameter("player_backend", "mediaplayer")
            .addQueryParameter("supported_codecs", "h264")
            .addQueryParameter("p", Random.nextInt(1_000_000, 9_999_999).toString())
            .build()
            .toString()

    companion object {
        private const val GQL_URL = "https://gql.twitch.tv/gql"
        private const val WEB_CLIENT_ID = "kimne78kx3ncx6brgo4mv6wki5h1ko"
        // The body carries no query text, so the server has to recognise this hash as the
        // PlaybackAccessToken query.
        private const val PLAYBACK_ACCESS_TOKEN_HASH =
            "0828119ded1c13477966434e15800ff57ddacf13ba1911c129dc2200705b0712"
        // Mobile-browser UA sent with every Twitch request.
        private const val BROWSER_UA =
            "Mozilla/5.0 (Linux; Android 14) AppleWebKit/537.36 " +
                "(KHTML, like Gecko) Chrome/124.0 Mobile Safari/537.36"
        // 2L shl 20 = 2,097,152 bytes (2 MiB) read at most from any response body.
        private const val MAX_RESPONSE_BYTES = 2L shl 20
        private val JSON_MEDIA_TYPE = "application/json; charset=utf-8".toMediaType()
        // Twitch usernames: lowercase letters, digits, underscore, 1-25 chars.
        internal val NAME_RE = Regex("^[a-z0-9_]{1,25}$")

        // callTimeout limits each whole call. A resolve makes up to three calls, so the worst case
        // is about 45 s.
        private fun defaultClient(): OkHttpClient =
            OkHttpClient.Builder().callTimeout(15, TimeUnit.SECONDS).build()
    }
}

/**
 * Extract `{value, signature}` from a GraphQL `PlaybackAccessToken` response,
 * or null when there is no token / the body is malformed. Pure.
 */
fun parseTwitchAccessToken(body: String): TwitchAccessToken? {
    val root = runCatching { JSONObject(body) }.getOrNull() ?: return null
    val token = root.optJSONObject("data")
        ?.optJSONObject("streamPlaybackAccessToken") ?: return null
    // optString gives "" for a missing key, so the blank check also rejects an absent value or
    // signature.
    val value = token.optString("value").takeUnless { it.isBlank() } ?: return null
    val signature = token.optString("signature").takeUnless { it.isBlank() } ?: return null
    return TwitchAccessToken(value, signature)
}

/**
 * Parse Twitch's ISO-8601 `createdAt` into epoch ms, or null when
 * unparseable. Pure.
 */
fun parseTwitchCreatedAtMs(raw: String): Long? {
    // A string Instant.parse rejects gives null, so the live state still resolves without a start
    // time.
    return runCatching { Instant.parse(raw).toEpochMilli() }.getOrNull()
}

/**
 * Strictly classify a channel by its GraphQL response. Only a well-formed
 * `data.user == null` with no `errors` is a definitive NotFound; a missing or
 * partial `data.user` (absent `stream` key, absent `user` key) is Indeterminate
 * so we never diagnose NotFound from an incomplete payload. Pure.
 */
fun parseTwitchChannelState(body: String): TwitchChannelState {
    val root = runCatching { JSONObject(body) }.getOrNull()
        ?: return TwitchChannelState.Indeterminate
    val data = root.optJSONObject("data") ?: return TwitchChannelState.Indeterminate
    // user key must be present at all
    if (!data.has("user")) return TwitchChannelState.Indeterminate
    // has() already passed, so this separates an explicit JSON null from a missing key.
    if (data.isNull("user")) {
        val hasErrors = (root.optJSONArray("errors")?.length() ?: 0) > 0
        // errorful null-user is indeterminate; clean null-user is definitive NotFound
        return if (hasErrors) TwitchChannelState.Indeterminate else TwitchChannelState.NotFound
    }
    // A user value that is neither null nor an object, such as a string, cannot be classified.
    val user = data.optJSONObject("user") ?: return TwitchChannelState.Indeterminate
    // stream key must be present inside user
    if (!user.has("stream")) return TwitchChannelState.Indeterminate
    if (user.isNull("stream")) {
        val hasErrors = (root.optJSONArray("errors")?.length() ?: 0) > 0
        return if (hasErrors) TwitchChannelState.Indeterminate else TwitchChannelState.Offline
    }
    val stream = user.optJSONObject("stream") ?: return TwitchChannelState.Indeterminate
    // viewersCount must be present and non-null. A negative count becomes null, not 0.
    val viewers = if (stream.has("viewersCount") && !stream.isNull("viewersCount"))
        stream.optInt("viewersCount").takeIf { it >= 0 } else null
    // A missing or blank createdAt leaves the start time null instead of failing the live state.
    val startMs = stream.optString("createdAt").takeIf { it.isNotBlank() }
        ?.let { parseTwitchCreatedAtMs(it) }
    return TwitchChannelState.Live(TwitchStreamMetadata(viewers, startMs))
}
