/*
 * Parsed Rumble chat rows plus live state: true, false, or null when unknown.
 */
package com.meldenor.stream.core.chat

data class RumbleChatWindow(
    val messages: List<ChatMessage>,
    val isLive: Boolean?,
)
