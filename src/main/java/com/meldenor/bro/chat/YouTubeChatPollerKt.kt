@file:JvmName("YouTubeChatPollerKt")

package com.meldenor.bro.chat

import com.meldenor.stream.core.chat.ChatMessage

/**
 * Whether a YouTube live chat poll tick should stamp a history divider: only while
 * [historyPending] is set and the batch actually contains messages, so an empty batch
 * never leaves a divider with nothing after it.
 */
fun shouldStampYouTubeHistoryDivider(historyPending: Boolean, messages: List<ChatMessage>): Boolean =
    historyPending && messages.isNotEmpty()
