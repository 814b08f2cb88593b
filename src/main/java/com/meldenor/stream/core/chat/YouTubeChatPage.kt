package com.meldenor.stream.core.chat

/** One `liveChat/messages` page; [offlineAt] is set once the broadcast has ended. */
data class YouTubeChatPage(
    val messages: List<ChatMessage>,
    val nextPageToken: String?,
    val pollingIntervalMillis: Long?,
    val offlineAt: String? = null,
)

/** How long to back off after a failed YouTube call (see [youTubeBackoffClass]). */
enum class YouTubeBackoffClass { TRANSIENT, QUOTA, OTHER_ERROR }
