package com.meldenor.bro.preview

import org.json.JSONArray
import org.json.JSONObject

/**
 * Encodes/decodes the monitored-platform roster to a JSON array. Malformed input
 * degrades to an empty list (defensive: never crash/throw on bad data).
 */
object MonitoredStreamCodec {

    /** List → JSON array string. */
    fun encode(streams: List<MonitoredStream>): String {
        val array = JSONArray()
        for (stream in streams) {
            array.put(
                JSONObject()
                    .put("id", stream.id)
                    .put("url", stream.url)
                    .put("label", stream.label)
                    .put("platform", stream.platform.name)
                    .put("channel", stream.channel)
            )
        }
        return array.toString()
    }

    /** JSON → list; any parse failure (null/blank/invalid) → empty list. */
    fun decode(json: String?): List<MonitoredStream> {
        if (json.isNullOrBlank()) return emptyList()
        return try {
            val array = JSONArray(json)
            buildList {
                val seen = HashSet<String>()
                for (i in 0 until array.length()) {
                    // Non-object elements are skipped rather than failing the decode.
                    val row = array.optJSONObject(i) ?: continue
                    val url = row.optString("url").trim()
                    val channel = row.optString("channel").trim()
                    val storedPlatform = row.optString("platform")
                    val platform = MonitoredPlatform.fromStorage(storedPlatform)
                    // Migration runs before the acceptance check, so a CUSTOM YouTube row with a
                    // channel counts as channel-backed.
                    val effectivePlatform = migrateShelvedYouTube(platform, storedPlatform, url, channel)
                    // Accept only entries with a url, or a channel-backed
                    // non-CUSTOM platform entry; everything else is skipped.
                    val isResolvedChannelPlatform =
                        effectivePlatform != MonitoredPlatform.CUSTOM && channel.isNotEmpty()
                    if (url.isEmpty() && !isResolvedChannelPlatform) continue
                    // Fallback id is the url, else e.g. "KICK:abc", so channel-only rows still get
                    // a stable key.
                    val id = row.optString("id").trim().ifEmpty { url.ifEmpty { "${effectivePlatform.name}:$channel" } }
                    // Duplicate ids keep the first row; later rows with the same id are dropped.
                    if (seen.add(id)) {
                        add(MonitoredStream(id = id, url = url, label = row.optString("label"), platform = effectivePlatform, channel = channel))
                    }
                }
            }
        } catch (_: Throwable) {
            // A top level that is not a JSON array discards the whole roster, not single rows.
            emptyList()
        }
    }

    /**
     * An explicitly stored CUSTOM row that has a channel and a YouTube embed url
     * is classified as [MonitoredPlatform.YOUTUBE]; any other row keeps [platform].
     */
    private fun migrateShelvedYouTube(
        platform: MonitoredPlatform,
        storedPlatform: String,
        url: String,
        channel: String,
    ): MonitoredPlatform {
        // Compares the raw stored string, so unknown names that fell back to CUSTOM are never
        // migrated.
        val isExplicitCustom = storedPlatform == "CUSTOM"
        return if (isExplicitCustom && channel.isNotEmpty() && url.startsWith(YOUTUBE_EMBED_PREFIX)) {
            MonitoredPlatform.YOUTUBE
        } else {
            platform
        }
    }

    private const val YOUTUBE_EMBED_PREFIX = "https://www.youtube.com/embed/"
}
