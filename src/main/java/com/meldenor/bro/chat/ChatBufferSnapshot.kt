/*
 * Holds per-source chat message lists with an optional Rumble URL fingerprint.
 */
package com.meldenor.bro.chat

import com.meldenor.stream.core.chat.ChatMessage

data class ChatBufferSnapshot(
    val bySource: Map<String, List<ChatMessage>>,
    val rumbleUrlFingerprint: String?,
)
