package com.meldenor.stream.core.chat

/**
 * A creator/mod/interactive badge shown inline next to a chat message's
 * username. [type] is the platform badge kind used to key a per-type glyph and
 * color on the native side (e.g. "moderator", "subscriber", "broadcaster").
 * [label] is the human text for the badge.
 */
data class ChatBadge(
    val type: String,
    val label: String,
    /** Optional remote badge image. When null the [type] glyph is used. */
    val imageUrl: String? = null,
)
