package com.meldenor.stream.core.platform

import com.meldenor.stream.core.chat.ChannelStatus
import com.meldenor.stream.core.chat.firstLiveStream
import com.meldenor.stream.core.chat.parseChannelStartMs
import org.json.JSONObject

/**
 * Parses a Rumble status payload into a [ChannelStatus]: [ChannelStatus.Offline] when no live stream
 * is listed, otherwise [ChannelStatus.Live] with the stream's viewers, start time, likes and dislikes
 * plus the channel's follower and subscriber counts. Returns null when [json] is null, blank or
 * doesn't parse.
 */
internal fun parseRumbleStatus(json: String?): ChannelStatus? {
    if (json.isNullOrBlank()) return null
    // Any JSON exception from the payload is turned into null here.
    return runCatching {
        val root = JSONObject(json)
        // A parsed payload with no live stream is Offline, not null.
        val liveStream = firstLiveStream(root) ?: return@runCatching ChannelStatus.Offline
        // The start time reads created_on first and falls back to created_at. readString treats a
        // blank value as absent, so a blank created_on also falls back.
        ChannelStatus.Live(
            viewers = liveStream.readCount("watching_now"),
            startedAtMs = parseChannelStartMs(liveStream.readString("created_on") ?: liveStream.readString("created_at")),
            likes = liveStream.readCount("likes"),
            dislikes = liveStream.readCount("dislikes"),
            // Follower and subscriber counters come from the root object, not the live stream.
            followers = root.optJSONObject("followers")?.readCount("num_followers"),
            subscribers = root.optJSONObject("subscribers")?.readCount("num_subscribers"),
        )
    }.getOrNull()
}

internal fun parseRumbleChannelName(json: String?): String? {
    if (json.isNullOrBlank()) return null
    return runCatching {
        JSONObject(json).readString("channel_name")
    }.getOrNull()
}

/**
 * A key that is present and non-null but not numeric reads as 0. An absent or null key gives null,
 * which the badge shows as "?".
 */
private fun JSONObject.readCount(key: String): Int? =
    if (has(key) && !isNull(key)) optInt(key, 0) else null

private fun JSONObject.readString(key: String): String? =
    if (has(key) && !isNull(key)) optString(key, "").ifBlank { null } else null
