package com.meldenor.stream.core.chat

/** Result of [planChatTts]: the messages to speak now and the seen set for the next poll. */
data class ChatTtsPlan(
    val toSpeak: List<ChatMessage>,
    val nextSeen: Set<String>,
    val primed: Boolean,
)
