package com.meldenor.stream.core.chat

/**
 * One chat message.
 */
data class ChatMessage(
    val id: String,
    val sender: String,
    val content: String,
    /** Hex like "#RRGGBB" for the username color; null = default. */
    val colorHex: String? = null,
    /** Display time. */
    val time: String? = null,
    /** Absolute arrival time in epoch millis, or null when unknown. */
    val epochMs: Long? = null,
    /** Source platform. */
    val platform: ChatPlatform = ChatPlatform.KICK,
    /** Local session divider row. */
    val isDivider: Boolean = false,
    /** Body split into text + emote spans. */
    val segments: List<ChatSegment> = listOf(ChatSegment.Text(content)),
    /** Source-supplied badges. */
    val badges: List<ChatBadge> = emptyList(),
    /** Semantic event kind, if any. */
    val event: ChatEventKind? = null,
)
