/*
 * Pairs each Kick, Twitch, YouTube or Rumble tab with an emote scope string and, for YouTube only,
 * the value that emotes maps to its key; it returns nothing when third-party emotes are off.
 */
package com.meldenor.bro.chat

import com.meldenor.bro.preview.MonitoredPlatform

internal fun selectTabsForEmotes(
    tabs: List<ChatTab>,
    thirdPartyEnabled: Boolean,
    emotes: Map<String, String>,
): List<Triple<ChatTab, String, String?>> =
    if (!thirdPartyEnabled) {
        emptyList()
    } else {
        // YouTube tabs are scoped by tab key plus the mapped value; other
        // platforms by tab key alone.
        tabs
            .filter {
                // Tabs of any other platform are dropped, so the result can be shorter than tabs.
                it.platform == MonitoredPlatform.KICK ||
                    it.platform == MonitoredPlatform.TWITCH ||
                    it.platform == MonitoredPlatform.YOUTUBE ||
                    it.platform == MonitoredPlatform.RUMBLE
            }.map { tab ->
                val emoteName = if (tab.platform == MonitoredPlatform.YOUTUBE) emotes[tab.key] else null
                // A YouTube tab keyed "abc" with no mapping yields "abc:", and one mapped to "x"
                // yields "abc:x".
                val emoteTabScope =
                    if (tab.platform == MonitoredPlatform.YOUTUBE) {
                        "${tab.key}:${emoteName.orEmpty()}"
                    } else {
                        tab.key
                    }
                Triple(tab, emoteTabScope, emoteName)
            }
    }
