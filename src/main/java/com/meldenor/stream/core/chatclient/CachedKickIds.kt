package com.meldenor.stream.core.chatclient

import com.meldenor.stream.core.chat.SubscriberBadgeTier

/**
 * kickUserId defaults to null and subscriberBadgeTiers to an empty list when not supplied.
 */
data class CachedKickIds(
    val chatroomId: Long,
    val channelId: Long,
    val channelIdConfirmed: Boolean,
    val kickUserId: Long? = null,
    /** Sub-badge tiers for [channelId]; empty by default. */
    val subscriberBadgeTiers: List<SubscriberBadgeTier> = emptyList(),
)
