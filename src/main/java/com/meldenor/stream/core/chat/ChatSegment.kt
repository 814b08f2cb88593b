package com.meldenor.stream.core.chat

/** One span of a message body: plain text or an inline emote. */
sealed interface ChatSegment {
    /** [fromEmote] marks text that stands for an emote (a name shown as text). */
    data class Text(val text: String, val fromEmote: Boolean = false) : ChatSegment

    /** [id] keys the emote image (see [emoteUrl]); [name] is its code, shown as alt text. */
    data class Emote(val id: String, val name: String) : ChatSegment
}
