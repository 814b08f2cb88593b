package com.meldenor.stream.core.platform

import com.meldenor.stream.core.chat.ChannelStatus
import java.util.Locale

/** ARGB colour of the Rumble badge. */
internal const val RUMBLE_BADGE_ARGB = 0xFF85C742L

/**
 * Status badge text: [marker] followed by the viewer/uptime parts (joined by a red dot while live, a
 * white dot otherwise) and the optional sentiment, follower and subscriber segments, separated by a
 * middle dot. Empty segments are dropped. [nowMs] is wall-clock epoch ms used to derive the uptime
 * from [ChannelStatus.Live.startedAtMs]. Returns null when no part is enabled, so the caller can skip
 * the badge entirely.
 */
internal fun buildChannelBadge(
    status: ChannelStatus,
    showViewers: Boolean,
    showUptime: Boolean,
    nowMs: Long,
    marker: String,
    showSentiment: Boolean = false,
    showFollowers: Boolean = false,
    showSubscribers: Boolean = false,
): String? {
    // Bail out before building anything, so all five flags off yields null rather than a bare
    // marker.
    if (!showViewers && !showUptime && !showSentiment && !showFollowers && !showSubscribers) return null
    // The viewer and uptime parts share one joiner whose dot colour marks live versus not live,
    // e.g. "1,234 🔴 12:05" while live.
    val viewerUptime = buildList {
        if (showViewers) add(viewerPart(status))
        if (showUptime) add(uptimePart(status, nowMs))
    }.joinToString(if (status is ChannelStatus.Live) " \uD83D\uDD34 " else " \u26AA ")
    val segments = buildList { add(viewerUptime); if (showSentiment) add(sentimentPart(status)); if (showFollowers) add(followersPart(status)); if (showSubscribers) add(subscribersPart(status)) }
    // With both showViewers and showUptime off, viewerUptime is empty; filtering it out keeps the
    // text from starting with a stray " · ".
    return "$marker ${segments.filter { it.isNotEmpty() }.joinToString(" \u00B7 ")}"
}

// Likes and dislikes follow the same rules as viewerPart: a null count inside a Live status reads "?",
// an offline stream shows "-", and an unknown status is "?".
private fun sentimentPart(status: ChannelStatus): String {
    fun part(count: Int?): String = when (status) {
        is ChannelStatus.Live -> count?.let { formatViewerCount(it) } ?: "?"
        ChannelStatus.Offline -> "-"
        ChannelStatus.Unknown -> "?"
    }
    // Non-live statuses pass nulls here, but part() reads the count only in its Live branch, so
    // they still render "-" or "?".
    val (likes, dislikes) = if (status is ChannelStatus.Live) status.likes to status.dislikes else null to null
    return "\uD83D\uDC4D ${part(likes)} \uD83D\uDC4E ${part(dislikes)}"
}

private fun followersPart(status: ChannelStatus): String = "\uD83D\uDC65 " + audienceCount(status) { it.followers }

private fun subscribersPart(status: ChannelStatus): String = "\uD83D\uDC8E " + audienceCount(status) { it.subscribers }

// Shared counter for followers or subscribers: pick the value from the Live status; a null inside a
// live status reads "?", offline reads "-". Lets followersPart/subscribersPart stay a single line each.
private fun audienceCount(status: ChannelStatus, select: (ChannelStatus.Live) -> Int?): String = when (status) {
    is ChannelStatus.Live -> select(status)?.let { formatViewerCount(it) } ?: "?"
    ChannelStatus.Offline -> "-"
    ChannelStatus.Unknown -> "?"
}

private fun viewerPart(status: ChannelStatus): String = when (status) {
    // A live status without a viewer count reads "?".
    is ChannelStatus.Live -> status.viewers?.let { formatViewerCount(it) } ?: "?"
    ChannelStatus.Offline -> "-"
    ChannelStatus.Unknown -> "?"
}

private fun uptimePart(status: ChannelStatus, nowMs: Long): String = when (status) {
    // An unknown start time on a live status reads "?" rather than the offline "--:--".
    is ChannelStatus.Live -> status.startedAtMs?.let { formatChannelUptime(nowMs - it) } ?: "?"
    ChannelStatus.Offline -> "--:--"
    ChannelStatus.Unknown -> "?"
}

/**
 * Thousand-grouped count (e.g. `1,234`) used for the badge readouts. Negative values are shown as 0.
 */
internal fun formatViewerCount(n: Int): String = String.format(Locale.US, "%,d", n.coerceAtLeast(0))

/**
 * Uptime of a live stream: `m:ss` under one hour, `h:mm:ss` past it. Floors negatives to zero so
 * clock skew can't render an "-0:00".
 */
internal fun formatChannelUptime(ms: Long): String {
    // Integer division truncates toward zero, so anything from -999 to 999 ms becomes 0 s before
    // the floor. For example, 3_725_000 ms is 3725 s, which prints as 1:02:05.
    val totalSeconds = (ms / 1000).coerceAtLeast(0)
    val hours = totalSeconds / 3600
    val minutes = (totalSeconds % 3600) / 60
    val seconds = totalSeconds % 60
    // The hours field is dropped under an hour, so 125 s prints as "2:05".
    return if (hours > 0) "%d:%02d:%02d".format(Locale.US, hours, minutes, seconds)
    else "%d:%02d".format(Locale.US, minutes, seconds)
}
