package com.meldenor.stream.core.chat

/**
 * A platform chat "event card": gifted subs, a sub, a tip, channel-point
 * redemptions, raids.
 *
 * [argb] is a solid fill color (0xAARRGGBB) tinting the card's wash.
 */
enum class ChatEventKind(val emoji: String, val argb: Long) {
    /**
     * Fields aren't unique: SUBSCRIPTION and KICKS share a fill, RANT and SUPERCHAT share an
     * emoji, so don't key lookups on either.
     */
    SUBSCRIPTION("⭐", 0xFF53FC18),   // green — a sub
    GIFT("🎁", 0xFFFFC107),           // amber — gifted subs
    KICKS("💚", 0xFF53FC18),          // green — Kick's kicks
    REDEMPTION("🎟️", 0xFF8AB4F8),     // light blue — channel-point redemption
    RAID("🚀", 0xFFB388FF),           // purple — a raid landing
    RANT("💵", 0xFF85C742),           // green — paid message
    SUPERCHAT("💵", 0xFFFF0000),      // red — paid message
}
