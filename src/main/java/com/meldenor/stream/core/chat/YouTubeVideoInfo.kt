package com.meldenor.stream.core.chat

/** The `videos.list?part=liveStreamingDetails,snippet` result — the two ids the API needs. */
data class YouTubeVideoInfo(
    /** null = the video has no chat (not live, chat off, or bad id) */
    val activeLiveChatId: String?,
    val channelId: String?,
)
