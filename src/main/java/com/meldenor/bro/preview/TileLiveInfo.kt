package com.meldenor.bro.preview

import com.meldenor.stream.core.chat.RumbleFailureKind

/**
 * Live status for a preview tile. `live` is `null` when unknown, `false` when
 * offline and `true` when on air; the other fields are `null` when unknown.
 */
data class TileLiveInfo(
    val live: Boolean?,
    val viewerCount: Int?,
    val startEpochMs: Long?,
    /** Playback URL for the tile, if known. */
    val youtubeEmbedUrl: String? = null,
    /** Rumble-specific failure diagnosis, if any. */
    val rumbleFailure: RumbleFailureKind? = null,
    /** Engagement counters, if known. */
    val likes: Int? = null,
    val dislikes: Int? = null,
    val followers: Int? = null,
    val subscribers: Int? = null,
)
