package com.meldenor.stream.core.chatclient

import com.meldenor.stream.core.chat.TwitchBadgeSet

/**
 * The badge sets one Twitch connection holds: [global] and [channel] sets, and the
 * `"set_id/version"` → image URL map built from both.
 */
internal data class TwitchBadgeState(
    val global: List<TwitchBadgeSet> = emptyList(),
    val channel: List<TwitchBadgeSet> = emptyList(),
    val images: Map<String, String> = emptyMap(),
)
