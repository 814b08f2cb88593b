/*
 * Decides by platform whether a monitored stream can feed chat: Twitch and Kick need resolved
 * socket chat, YouTube needs a non-blank channel and API key, Rumble needs a non-blank API URL,
 * and custom streams never qualify.
 */
@file:JvmName("BroApplicationKt")

package com.meldenor.bro

import com.meldenor.bro.preview.MonitoredPlatform
import com.meldenor.bro.preview.MonitoredStream
import com.meldenor.bro.preview.hasResolvedSocketChat

fun MonitoredStream.hasChatSource(rumbleApiUrl: String, youtubeApiKey: String): Boolean =
    when (platform) {
        MonitoredPlatform.TWITCH -> hasResolvedSocketChat()
        MonitoredPlatform.KICK -> hasResolvedSocketChat()
        MonitoredPlatform.YOUTUBE -> channel.isNotBlank() && youtubeApiKey.isNotBlank()
        MonitoredPlatform.RUMBLE -> rumbleApiUrl.isNotBlank()
        MonitoredPlatform.CUSTOM -> false
    }
