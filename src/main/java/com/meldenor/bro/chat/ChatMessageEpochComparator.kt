/*
 * Orders chat messages by epochMs, oldest first, and puts messages with no timestamp last.
 */
package com.meldenor.bro.chat

import com.meldenor.stream.core.chat.ChatMessage

internal class ChatMessageEpochComparator : Comparator<ChatMessage> {
    override fun compare(a: ChatMessage, b: ChatMessage): Int =
        compareValues(a.epochMs ?: Long.MAX_VALUE, b.epochMs ?: Long.MAX_VALUE)
}
