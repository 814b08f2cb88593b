package com.meldenor.stream.core.chatclient

import android.util.Log
import com.meldenor.stream.core.chat.ThirdPartyEmote
import com.meldenor.stream.core.chat.parseBttvChannelEmotes
import com.meldenor.stream.core.chat.parseBttvGlobalEmotes
import com.meldenor.stream.core.chat.parseSevenTvChannelEmotes
import com.meldenor.stream.core.chat.parseSevenTvGlobalEmotes
import java.io.IOException
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import org.json.JSONObject

/**
 * Network shell around the third-party emote parsers ([ThirdPartyEmote]). It fetches the
 * 7TV and BTTV v3 global and per-channel sets and returns them as plain lists of
 * [ThirdPartyEmote].
 *
 * Endpoints:
 *  - Global sets: 7TV `/emote-sets/global` + BTTV `/cached/emotes/global`.
 *  - Per-channel sets: 7TV `/users/<platform>/<platformUserId>` + BTTV
 *    `/cached/users/<platform>/<platformUserId>`.
 *
 * [globalEmotes] returns the 7TV global set followed by the BTTV global set.
 *
 * The endpoints are injectable for tests; all calls run on [ioDispatcher], and [http] is
 * derived from the given OkHttp client so its connection pool is shared, with a bounded
 * 15 s call timeout. A failed or timed-out call yields [IdLookup.Failed] / `null`.
 */
class ThirdPartyEmoteFetcher(
    client: OkHttpClient,
    private val ioDispatcher: CoroutineDispatcher = Dispatchers.IO,
    private val sevenTvBaseUrl: String = "https://7tv.io/v3",
    private val bttvBaseUrl: String = "https://api.betterttv.net/3",
    private val twitchGqlUrl: String = "https://gql.twitch.tv/gql",
) {
    /**
     * newBuilder shares the caller's connection pool and dispatcher. The 15 s limit applies to
     * each attempt of a call, not to the whole retry sequence in get.
     */
    private val http: OkHttpClient = client.newBuilder()
        .callTimeout(15, TimeUnit.SECONDS) // bounded per-call wall-clock timeout
        .build()

    // Last fetched global sets (written by [globalEmotes]).
    private var cachedSevenTvGlobal: List<ThirdPartyEmote> = emptyList()
    private var cachedBttvGlobal: List<ThirdPartyEmote> = emptyList()

    /**
     * Serialises globalEmotes so that two concurrent calls cannot interleave their writes to the
     * two cache fields.
     */
    private val globalMutex = Mutex()

    /** 7TV **global** set; empty when unavailable. */
    suspend fun fetchSevenTvGlobal(): List<ThirdPartyEmote> = withContext(ioDispatcher) {
        // A 404 on a global set is logged because it is not expected. On channel sets a 404 is the
        // normal result for a channel without emotes, so it stays silent.
        parseSevenTvGlobalEmotes(get("$sevenTvBaseUrl/emote-sets/global", warnOn404 = true) ?: return@withContext emptyList())
    }

    /** 7TV **channel** set for [platform]/[platformUserId]. Unavailable or 404 → empty. */
    suspend fun fetchSevenTvChannel(platform: String, platformUserId: String): List<ThirdPartyEmote> = withContext(ioDispatcher) {
        parseSevenTvChannelEmotes(get("$sevenTvBaseUrl/users/$platform/$platformUserId") ?: return@withContext emptyList())
    }

    /** BTTV **global** set; empty when unavailable. */
    suspend fun fetchBttvGlobal(): List<ThirdPartyEmote> = withContext(ioDispatcher) {
        parseBttvGlobalEmotes(get("$bttvBaseUrl/cached/emotes/global", warnOn404 = true) ?: return@withContext emptyList())
    }

    /** BTTV **channel** set for [platform]/[platformUserId]. Unavailable or 404 → empty. */
    suspend fun fetchBttvChannel(platform: String, platformUserId: String): List<ThirdPartyEmote> = withContext(ioDispatcher) {
        parseBttvChannelEmotes(get("$bttvBaseUrl/cached/users/$platform/$platformUserId") ?: return@withContext emptyList())
    }

    /**
     * Resolves a Twitch login to its numeric user id via Twitch's GQL endpoint, sending a
     * fixed `Client-ID` and a browser `User-Agent`.
     *
     * An affirmatively absent user → [IdLookup.NotFound]; any HTTP, transport or parse
     * failure → [IdLookup.Failed] ("don't know" — never `NotFound`), so callers never treat
     * a transient failure as an invalid channel.
     */
    suspend fun resolveTwitchUserId(login: String): IdLookup<String> = withContext(ioDispatcher) {
        try {
            // The login is sent as a GQL variable, not spliced into the query text, so its
            // characters cannot change the query.
            val body = JSONObject()
                .put("query", "query(\$login:String!){user(login:\$login){id}}")
                .put("variables", JSONObject().put("login", login))
                .toString()
            val req = Request.Builder()
                .url(twitchGqlUrl)
                .header("Client-ID", TWITCH_WEB_CLIENT_ID)
                .header("User-Agent", BROWSER_UA)
                .post(body.toRequestBody(JSON_MEDIA_TYPE))
                .build()
            http.newCall(req).await().use { resp ->
                if (!resp.isSuccessful) {
                    // Only the status code and login are logged, never the response body.
                    Log.w(TAG, "twitch user id: HTTP ${resp.code} for login=$login") // never log the body
                    IdLookup.Failed
                } else {
                    // use is inline, so this non-local return still closes the response before
                    // withContext returns.
                    val text = resp.peekBoundedBody("twitch user id for login=$login") ?: return@withContext IdLookup.Failed
                    twitchUserLookup(text)
                }
            }
        } catch (e: CancellationException) {
            throw e // never swallow scope cancellation
        } catch (e: Throwable) {
            Log.w(TAG, "twitch user id: ${e.javaClass.simpleName} for login=$login") // type only
            IdLookup.Failed
        }
    }

    /**
     * Global merge `7TVGlobal + BTTVGlobal`. Under [globalMutex], fetches both sources in
     * parallel, stores each in its cache and returns the concatenation.
     */
    suspend fun globalEmotes(): List<ThirdPartyEmote> = globalMutex.withLock {
        // Both globals are fetched concurrently, each in its own coroutine.
        coroutineScope {
            val sevenTv = async { fetchSevenTvGlobal() }
            val bttv = async { fetchBttvGlobal() }
            // A failed fetch returns an empty list, and that empty list replaces the previously
            // cached set.
            cachedSevenTvGlobal = sevenTv.await()
            cachedBttvGlobal = bttv.await()
            // The 7TV set always comes first, followed by BTTV.
            cachedSevenTvGlobal + cachedBttvGlobal
        }
    }

    /**
     * Per-channel merge `7TVChannel + BTTVChannel` for the broadcaster's
     * `(platform, platformUserId)`. Supported platforms: `twitch`/`kick`/`youtube` for 7TV
     * (`youtube` is looked up as `google`) and `twitch`/`youtube` for BTTV; any other
     * platform contributes an empty set.
     */
    suspend fun channelEmotes(platform: String, platformUserId: String): List<ThirdPartyEmote> = coroutineScope {
        // 7TV + BTTV channel sets are fetched concurrently.
        val sevenTv = async {
            // 7TV looks up YouTube users under the platform name "google". Any other platform
            // issues no request at all.
            when (platform) {
                "twitch", "kick" -> fetchSevenTvChannel(platform, platformUserId)
                "youtube" -> fetchSevenTvChannel("google", platformUserId)
                else -> emptyList()
            }
        }
        val bttv = async {
            when (platform) {
                "twitch", "youtube" -> fetchBttvChannel(platform, platformUserId)
                else -> emptyList()
            }
        }
        // The 7TV channel set comes first, followed by BTTV. If either fetch throws,
        // coroutineScope cancels the other.
        sevenTv.await() + bttv.await()
    }

    /**
     * Issues a GET for a **non-critical third-party** data source (7TV/BTTV emotes)
     * and returns the response body, or `null` when the set is unavailable, so the
     * fetch **fails open**. A 404 returns `null` at once; any other failure is retried
     * once after [GET_RETRY_DELAY_MS], up to [GET_ATTEMPTS] attempts in total.
     * [warnOn404] logs an unexpected 404.
     */
    internal suspend fun get(url: String, warnOn404: Boolean = false): String? = withContext(ioDispatcher) {
        // With two attempts, a transient failure on the first waits 1 s and tries again; a failure
        // on the second falls through to null with no further delay. Worst case is about 15 s + 1
        // s + 15 s.
        repeat(GET_ATTEMPTS) { attempt ->
            when (val attemptResult = getOnce(url, warnOn404)) {
                is IdLookup.Found -> return@withContext attemptResult.value // success — first payload wins
                // Returning here skips the delay and the second attempt, so a 404 costs exactly
                // one request.
                IdLookup.NotFound -> return@withContext null // definitive "no such set" — never retried (see getOnce)
                IdLookup.Failed -> if (attempt < GET_ATTEMPTS - 1) {
                    delay(GET_RETRY_DELAY_MS) // pause before the one in-call retry
                }
            }
        }
        null
    }

    /**
     * ONE bounded GET, no retry of any kind. Contract per attempt:
     * - **Found** (2xx with a body within [MAX_RESPONSE_BYTES]) → [IdLookup.Found].
     * - **Explicit absence** (HTTP **404**) → [IdLookup.NotFound]; logged when [warnOn404].
     * - **Transient** failure (transport/IO error, timeout, any non-2xx other than 404,
     *   or an oversized body) → [IdLookup.Failed], i.e. "don't know".
     * Cancellation propagates. Log lines carry the URL but never the body.
     */
    private suspend fun getOnce(url: String, warnOn404: Boolean): IdLookup<String> = try {
        val req = Request.Builder().url(url).header("Accept", "application/json").build()
        http.newCall(req).await().use { resp -> // Closeable.use closes on both paths
            when {
                // This must be checked before isSuccessful, because 404 is also non-2xx and would
                // otherwise count as transient and be retried.
                resp.code == 404 -> { // explicit absence; never retried
                    if (warnOn404) Log.w(TAG, "third-party emote fetch: unexpected 404 for $url")
                    IdLookup.NotFound
                }
                // Any non-2xx code other than 404 lands here, including 5xx and 429, and is
                // retried once by get.
                !resp.isSuccessful -> { // any other non-2xx is transient
                    Log.w(TAG, "third-party emote fetch: HTTP ${resp.code} for $url") // never the body
                    IdLookup.Failed
                }
                else -> {
                    // The body is only peeked, and use closes the response afterwards.
                    val body = resp.peekBoundedBody("third-party emote fetch for $url")
                    if (body == null) IdLookup.Failed else IdLookup.Found(body)
                }
            }
        }
    } catch (e: CancellationException) {
        throw e // never swallow scope cancellation
    } catch (e: Throwable) {
        // Any other failure (network drop, DNS/TLS/timeout, malformed URL, ...) fails open.
        Log.w(TAG, "third-party emote fetch: ${e::class.java.simpleName} for $url") // type only — never the body
        IdLookup.Failed
    }

    /**
     * Reads a response body as text with a byte ceiling. `peekBody(maxBytes)` caps the copy at
     * `maxBytes` and returns normally, so a longer body would be truncated. Requesting
     * [MAX_RESPONSE_BYTES] + 1 detects that case: a payload of exactly [MAX_RESPONSE_BYTES] bytes
     * is usable, while anything longer is rejected with `null` and a warning naming [context].
     */
    private fun Response.peekBoundedBody(context: String): String? {
        // Asking for one byte more than the cap is what makes an oversized body detectable. With
        // the 8 MiB cap (8,388,608 bytes), a peek of 8,388,609 bytes means the body was longer and
        // is rejected.
        val bounded = peekBody(MAX_RESPONSE_BYTES + 1)
        val bytes = bounded.bytes()
        if (bytes.size.toLong() > MAX_RESPONSE_BYTES) {
            Log.w(TAG, "$context: response exceeded the $MAX_RESPONSE_BYTES B cap — rejected (not a network drop)")
            return null
        }
        // A body without a declared charset, or with an unrecognised one, is decoded as UTF-8.
        val charset = bounded.contentType()?.charset(Charsets.UTF_8) ?: Charsets.UTF_8
        return String(bytes, charset)
    }

    private companion object {
        const val TAG = "ThirdPartyEmoteFetcher"

        /**
         * The explicit utf-8 charset makes OkHttp encode the JSON body as UTF-8.
         */
        val JSON_MEDIA_TYPE = "application/json; charset=utf-8".toMediaType()

        /** Client id sent to Twitch GQL by [ThirdPartyEmoteFetcher.resolveTwitchUserId]. */
        const val TWITCH_WEB_CLIENT_ID = "YOUR_TWITCH_CLIENT_ID"

        /** Mobile Chrome user agent sent to Twitch GQL. */
        const val BROWSER_UA = "Mozilla/5.0 (Linux; Android 14) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/124.0 Mobile Safari/537.36"

        /** Pause before the single retry in [get]. */
        const val GET_RETRY_DELAY_MS = 1_000L

        /** Maximum total reads for a third-party emote body: one retry after the first transient failure. */
        const val GET_ATTEMPTS = 2

        /** Largest accepted response body. */
        const val MAX_RESPONSE_BYTES: Long = 8L * 1024L * 1024L
    }
}

/** Suspends until the call completes; cancelling the coroutine cancels the call. */
internal suspend fun Call.await(): Response = suspendCancellableCoroutine { cont ->
    cont.invokeOnCancellation { cancel() }
    // enqueue runs the call on OkHttp's dispatcher threads, and the callback resumes the coroutine
    // from one of those threads.
    enqueue(object : Callback {
        override fun onResponse(call: Call, response: Response) {
            // A response arriving after cancellation is closed rather than leaked.
            cont.resume(response) { _, value, _ -> value.close() }
        }

        override fun onFailure(call: Call, e: IOException) {
            cont.resumeWithException(e)
        }
    })
}

/**
 * Classifies a Twitch GQL user-id response body into [IdLookup]. The channel is
 * invalid **only** on an affirmative `user: null`. A resolved `user.id` →
 * [IdLookup.Found]. Anything else (malformed JSON, a `user` object missing/blank
 * `id`, or a `null` `user` alongside a GQL `errors` array) → [IdLookup.Failed].
 * Pure (no I/O).
 */
private fun twitchUserLookup(body: String): IdLookup<String> {
    val root = runCatching { JSONObject(body) }.getOrElse { return IdLookup.Failed } // malformed/truncated body — don't know
    val data = root.optJSONObject("data") ?: return IdLookup.Failed
    // org.json's isNull is also true when the "user" key is missing, so a data object without
    // "user" and without errors counts as NotFound.
    if (data.isNull("user")) {
        // A GQL-level error explains the null `user` as a lookup failure,
        // not a nonexistent channel — keep it retryable rather than terminal.
        return if (root.has("errors") && !root.isNull("errors")) IdLookup.Failed else IdLookup.NotFound
    }
    // optJSONObject yields null when "user" is not an object, and optString yields "" when "id" is
    // missing; both end up as blank and map to Failed.
    val id = data.optJSONObject("user")?.optString("id").orEmpty()
    return if (id.isNotBlank()) IdLookup.Found(id) else IdLookup.Failed
}
