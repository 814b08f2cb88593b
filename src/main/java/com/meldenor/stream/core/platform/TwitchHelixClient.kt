package com.meldenor.stream.core.platform

import java.net.URLEncoder

internal const val HELIX_STREAMS_URL = "https://api.twitch.tv/helix/streams"

/**
 * Polls Helix `GET /streams` for [channel]'s live status using the OAuth [token]. The `Client-Id` is
 * [TWITCH_CLIENT_ID]. A missing response is a [HelixStreamResult.TransportError], HTTP 401 is
 * [HelixStreamResult.Unauthorized], any other non-2xx response is a transport error.
 */
internal suspend fun fetchHelixStreamStatus(http: HttpClient, token: String, channel: String): HelixStreamResult {
    // The channel is URL-encoded so reserved characters in the login can't break the query string.
    val response =
        http.get(
            "$HELIX_STREAMS_URL?user_login=${URLEncoder.encode(channel, "UTF-8")}",
            mapOf("Client-Id" to TWITCH_CLIENT_ID, "Authorization" to "Bearer $token"),
        ) ?: return HelixStreamResult.TransportError
    // A 401 is a token rejection regardless of body; check it before the 2xx/parse path so the caller
    // force-refreshes rather than reading it as a parseable/offline response.
    return when {
        response.code == 401 -> HelixStreamResult.Unauthorized
        // A 2xx with no body or an unparseable body is Ok(null), which the caller sees as distinct
        // from TransportError.
        response.isSuccessful -> HelixStreamResult.Ok(response.body?.let { parseHelixStreamStatus(it) })
        else -> HelixStreamResult.TransportError
    }
}
