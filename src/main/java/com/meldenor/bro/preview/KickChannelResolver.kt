package com.meldenor.bro.preview

import java.util.Locale
import java.util.concurrent.TimeUnit

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Resolves a Kick channel name to either a live `playback_url` or an offline signal by calling
 * Kick's channel API:
 *
 *   GET https://kick.com/api/v2/channels/{slug}
 *
 * Online == `livestream != null` on the channel object. Offline channels return
 * `livestream: null`, which we surface as [KickResolution.Offline] rather than an error.
 *
 * Requests are sent with a mobile-browser User-Agent.
 *
 * The HTTP call runs on [Dispatchers.IO].
 */
class KickChannelResolver(
    private val client: OkHttpClient = defaultClient(),
) {

    /**
     * Fetch [rawChannel] (a Kick channel slug, optionally prefixed with `@`) and resolve its
     * current playback. Never throws — every failure maps to [KickResolution.Failed].
     */
    suspend fun resolve(rawChannel: String): KickResolution = withContext(Dispatchers.IO) {
        // Lowercasing comes before the `@` is stripped, so " @Name " becomes "name"; a bare "@"
        // leaves an empty slug, which the regex rejects.
        val slug = rawChannel.trim().lowercase(Locale.ROOT).removePrefix("@")
        if (!SLUG_RE.matches(slug)) {
            return@withContext KickResolution.Failed("Enter a valid Kick channel name.")
        }
        try {
            val request = Request.Builder()
                .url("https://kick.com/api/v2/channels/$slug")
                .header("User-Agent", BROWSER_UA)
                .header("Accept", "application/json")
                .build()
            // `use` closes the response on every branch, including when parsing throws.
            client.newCall(request).execute().use { response ->
                when {
                    // Checked before `isSuccessful` so an unknown channel gets its own message
                    // instead of the generic HTTP one.
                    response.code == 404 ->
                        KickResolution.Failed("No Kick channel named “$slug”.")
                    !response.isSuccessful ->
                        KickResolution.Failed("Kick returned HTTP ${response.code}.")
                    else -> {
                        // Bound the read so a malformed/hostile response can't fill memory.
                        val body = response.peekBody(MAX_RESPONSE_BYTES).string()
                        parseKickChannel(body)
                    }
                }
            }
        } catch (e: Throwable) {
            // Any exception ends up here, including parse errors thrown inside `use`, so callers
            // only ever see a `KickResolution`.
            KickResolution.Failed("Couldn't reach Kick (${e.message ?: "network error"}).")
        }
    }

    companion object {
        private const val BROWSER_UA =
            "Mozilla/5.0 (Linux; Android 14) AppleWebKit/537.36 " +
                "(KHTML, like Gecko) Chrome/124.0 Mobile Safari/537.36"

        // Upper bound on the channel JSON we'll read.
        private const val MAX_RESPONSE_BYTES = 2L * 1024 * 1024

        // Kick slugs are lowercase alnum plus `-` / `_`. Rejecting anything else up front keeps
        // a user-typed value out of the URL path and gives a clean error for obvious typos.
        private val SLUG_RE = Regex("^[a-z0-9_-]{1,80}$")

        /**
         * The call timeout covers the whole request, including the body read, so a stalled server
         * can't hang `resolve`.
         */
        private fun defaultClient(): OkHttpClient =
            OkHttpClient.Builder()
                .callTimeout(15, TimeUnit.SECONDS)
                .build()
    }
}
