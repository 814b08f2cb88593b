@file:JvmName("MonitoredStreamKt")

package com.meldenor.bro.preview

/** Whether every socket-chat dependency needed to start ChatCollector exists. */
fun MonitoredStream.hasResolvedSocketChat(): Boolean = when (platform) {
    MonitoredPlatform.KICK,
    MonitoredPlatform.TWITCH -> channel.isNotBlank()
    // YouTube also needs a video id parsed from the url; a channel alone is not enough.
    MonitoredPlatform.YOUTUBE -> channel.isNotBlank() && com.meldenor.stream.core.chat.extractYouTubeVideoId(url) != null
    // RUMBLE maps to a chat platform below, yet never reports resolved socket chat.
    MonitoredPlatform.RUMBLE,
    MonitoredPlatform.CUSTOM -> false
}

/**
 * Maps a monitored platform to its chat platform; CUSTOM has none.
 */
fun MonitoredPlatform.toChatPlatform(): com.meldenor.stream.core.chat.ChatPlatform? = when (this) {
    MonitoredPlatform.KICK -> com.meldenor.stream.core.chat.ChatPlatform.KICK
    MonitoredPlatform.TWITCH -> com.meldenor.stream.core.chat.ChatPlatform.TWITCH
    MonitoredPlatform.YOUTUBE -> com.meldenor.stream.core.chat.ChatPlatform.YOUTUBE
    MonitoredPlatform.RUMBLE -> com.meldenor.stream.core.chat.ChatPlatform.RUMBLE
    MonitoredPlatform.CUSTOM -> null
}
