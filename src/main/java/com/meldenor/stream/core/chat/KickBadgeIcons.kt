/*
 * Maps a Kick badge type name, matched case-insensitively, to its bundled drawable resource id, or
 * returns null for other platforms and unknown types.
 */
package com.meldenor.stream.core.chat

fun kickBadgeIconRes(type: String, platform: ChatPlatform): Int? {
    // Any non-Kick platform yields null, even for a known type like "vip".
    if (platform != ChatPlatform.KICK) return null
    // Lowercasing first means "Moderator" and "MODERATOR" both resolve to the moderator icon.
    return when (type.lowercase()) {
        "broadcaster" -> R.drawable.ic_kick_badge_broadcaster
        "moderator" -> R.drawable.ic_kick_badge_moderator
        "vip" -> R.drawable.ic_kick_badge_vip
        "founder" -> R.drawable.ic_kick_badge_founder
        "og" -> R.drawable.ic_kick_badge_og
        "verified" -> R.drawable.ic_kick_badge_verified
        "subscriber" -> R.drawable.ic_kick_badge_subscriber
        "sub_gifter" -> R.drawable.ic_kick_badge_sub_gifter
        "bot" -> R.drawable.ic_kick_badge_bot
        "sidekick" -> R.drawable.ic_kick_badge_sidekick
        else -> null
    }
}
