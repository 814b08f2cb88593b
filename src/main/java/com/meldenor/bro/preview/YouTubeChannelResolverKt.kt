/*
 * Decides from a channel's live-page HTML whether the current video is live and extracts its
 * 11-character id. parseYouTubeLive requires a "viewCount" key whose own object also holds
 * "isLive":true later at the same level. It then takes the first videoId within 600 characters
 * after "currentVideoEndpoint"; any miss yields Offline.
 */
package com.meldenor.bro.preview

import kotlin.text.Regex

private const val CURRENT_ENDPOINT_WINDOW = 600

private const val LIVE_TRUE = "\"isLive\":true"

private const val VIEW_COUNT_KEY = "\"viewCount\""

private val VIDEO_ID_RE = Regex("\"videoId\":\"([A-Za-z0-9_-]{11})\"")

internal fun parseYouTubeLive(html: CharSequence): YouTubeResolution {
    if (!hasCurrentVideoLiveMarker(html)) return YouTubeResolution.Offline
    val endpoint = html.indexOf("\"currentVideoEndpoint\"")
    if (endpoint < 0) return YouTubeResolution.Offline
    val match = VIDEO_ID_RE.find(html, endpoint) ?: return YouTubeResolution.Offline
    // A match starting too far past the key counts as absent, e.g. endpoint at 1000 and videoId at
    // 1700 gives Offline.
    if (match.range.first - endpoint > CURRENT_ENDPOINT_WINDOW) return YouTubeResolution.Offline
    return YouTubeResolution.Live(match.groupValues[1])
}

private fun hasCurrentVideoLiveMarker(html: CharSequence): Boolean {
    var from = 0
    while (true) {
        val view = html.indexOf(VIEW_COUNT_KEY, from)
        if (view < 0) return false
        if (liveMarkerInSameObject(html, view + VIEW_COUNT_KEY.length)) return true
        // Step one past this key so each later viewCount occurrence is also tried.
        from = view + 1
    }
}

/**
 * Scans forward only, and a closer at depth zero means the object ended without the marker.
 */
private fun liveMarkerInSameObject(html: CharSequence, begin: Int): Boolean {
    var depth = 0
    var i = begin
    while (i < html.length) {
        val c = html[i]
        when {
            c == '"' -> {
                // Only a marker at this object's own level counts, not one in a nested object.
                if (depth == 0 && html.startsWith(LIVE_TRUE, i)) return true
                // Skips the whole string so brackets inside it never change depth.
                i = endOfJsonString(html, i)
            }
            c == '{' || c == '[' -> {
                depth++
                i++
            }
            c == '}' || c == ']' -> {
                depth--
                if (depth < 0) return false
                i++
            }
            else -> i++
        }
    }
    return false
}

private fun endOfJsonString(html: CharSequence, start: Int): Int {
    var i = start + 1
    while (i < html.length) {
        // A backslash skips two characters so an escaped quote cannot end the string; an
        // unterminated string returns the length.
        when (html[i]) {
            '\\' -> i += 2
            '"' -> return i + 1
            else -> i++
        }
    }
    return html.length
}
