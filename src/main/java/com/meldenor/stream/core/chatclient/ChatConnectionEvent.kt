package com.meldenor.stream.core.chatclient

import com.meldenor.stream.core.chat.ChatMessage
import com.meldenor.stream.core.chat.ChatStatus
import com.meldenor.stream.core.chat.SubscriberBadgeTier

/**
 * Sealed, so the exhaustive when in describeForLog needs a new branch for every added subtype.
 */
sealed interface ChatConnectionEvent {
    data class Line(val message: ChatMessage) : ChatConnectionEvent

    /**
     * A batch of [ChatMessage]s published as a single event instead of one [Line] per message.
     */
    data class Lines(val messages: List<ChatMessage>) : ChatConnectionEvent
    data class Status(val status: ChatStatus) : ChatConnectionEvent
    /**
     * Channel ids travel as String here, unlike the Long in CachedKickIds.
     */
    data class ChannelId(val channelId: String) : ChatConnectionEvent
    data class Subscribed(
        val channelId: String,
        val subscriberBadgeTiers: List<SubscriberBadgeTier> = emptyList(),
    ) : ChatConnectionEvent
}
