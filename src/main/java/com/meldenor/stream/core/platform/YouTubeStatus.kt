package com.meldenor.stream.core.platform

import com.meldenor.stream.core.chat.ChannelStatus
import com.meldenor.stream.core.chat.parseChannelStartMs
import org.json.JSONObject

/**
 * Parses a `videos.list?part=liveStreamingDetails` body into a [ChannelStatus]: [ChannelStatus.Live]
 * with `concurrentViewers` and `actualStartTime` while the video is live, [ChannelStatus.Offline]
 * once it has ended or never started. Null when the body doesn't parse or lists no video.
 */
fun parseYouTubeStatus(body: String): ChannelStatus? = runCatching {
    val item = JSONObject(body).optJSONArray("items")?.optJSONObject(0) ?: return@runCatching null
    val details = item.optJSONObject("liveStreamingDetails") ?: return@runCatching ChannelStatus.Offline
    val startedAtMs = parseChannelStartMs(details.optString("actualStartTime"))
    if (startedAtMs == null || details.has("actualEndTime")) return@runCatching ChannelStatus.Offline
    // concurrentViewers is a decimal string; it is absent when the channel hides the count.
    ChannelStatus.Live(viewers = details.optString("concurrentViewers").toIntOrNull(), startedAtMs = startedAtMs)
}.getOrNull()
