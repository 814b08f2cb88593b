package com.meldenor.stream.core.chatclient

/**
 * Persistent slug → [CachedKickIds] store that [KickChatConnector] reads before resolving a slug
 * and writes after each successful resolve.
 */
interface KickIdCache {
    suspend fun get(slug: String): CachedKickIds?
    suspend fun put(slug: String, ids: CachedKickIds)
}

/**
 * Cached ids serve any lookup except one that [requireConfirmed] while the cached channel id
 * isn't confirmed.
 */
internal fun kickCacheUsable(channelIdConfirmed: Boolean, requireConfirmed: Boolean): Boolean =
    channelIdConfirmed || !requireConfirmed
