package com.meldenor.stream.core.chat

import java.time.OffsetDateTime

/** Keeps the newest [cap] entries of a per-source buffer. */
fun capChatRetention(messages: List<ChatMessage>, cap: Int): List<ChatMessage> =
    if (messages.size <= cap) messages else messages.takeLast(cap)

/** Epoch ms of an ISO-8601 time with offset (e.g. `2024-05-01T18:00:00Z`); null when missing or unparsable. */
fun parseChannelStartMs(raw: String?): Long? {
    if (raw.isNullOrBlank()) return null
    return runCatching { OffsetDateTime.parse(raw.trim()).toInstant().toEpochMilli() }.getOrNull()
}
