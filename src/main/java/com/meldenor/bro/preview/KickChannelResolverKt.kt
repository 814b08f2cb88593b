@file:JvmName("KickChannelResolverKt")

package com.meldenor.bro.preview

import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone

import org.json.JSONObject

/**
 * Pulls the resolution fields out of a Kick `/api/v2/channels/{slug}` body.
 */
fun parseKickChannel(body: String): KickResolution {
    // Malformed JSON becomes `Failed` here instead of throwing.
    val root = runCatching { JSONObject(body) }.getOrNull()
        ?: return KickResolution.Failed("Couldn't read Kick's response.")

    // `livestream` is `{...}` when live, `null` (or absent) when offline.
    val livestream = root.optJSONObject("livestream")
        ?: return KickResolution.Offline

    // Read from the channel root, not `livestream`. If `normalizeUrl` returns null, the result is
    // `Failed` even though the channel is live.
    val playbackUrl = root.optString("playback_url")
        .let { MonitoredStreams.normalizeUrl(it) }
        ?: return KickResolution.Failed("Kick didn't return a playable stream URL.")

    val title = livestream.optString("session_title").takeIf { it.isNotBlank() }
    // `optInt` returns 0 when the key is missing or null, so those cases are checked first to keep
    // them null rather than a false zero.
    val viewerCount: Int? =
        if (livestream.has("viewer_count") && !livestream.isNull("viewer_count")) {
            livestream.optInt("viewer_count").takeIf { it >= 0 }
        } else {
            null
        }
    // `created_at` is used only when `start_time` is missing or blank.
    val startEpochMs = parseKickStartMs(
        livestream.optString("start_time").takeIf { it.isNotBlank() }
            ?: livestream.optString("created_at").takeIf { it.isNotBlank() },
    )

    return KickResolution.Live(
        playbackUrl = playbackUrl,
        title = title,
        viewerCount = viewerCount,
        startEpochMs = startEpochMs,
    )
}

/**
 * Best-effort epoch-ms from a Kick UTC timestamp in the form `yyyy-MM-dd HH:mm:ss`. Returns
 * `null` for a missing, blank or unparseable value.
 */
fun parseKickStartMs(raw: String?): Long? {
    val value = raw?.trim().orEmpty()
    if (value.isEmpty()) return null
    return try {
        // A new formatter is made on each call because `SimpleDateFormat` isn't thread-safe.
        val fmt = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US)
        // Without this the value would be read in the device's zone.
        fmt.timeZone = TimeZone.getTimeZone("UTC")
        fmt.parse(value)?.time
    } catch (_: Throwable) {
        null
    }
}
