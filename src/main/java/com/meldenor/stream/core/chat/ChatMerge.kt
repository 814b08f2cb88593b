package com.meldenor.stream.core.chat

private const val MERGED_CHAT_CAP = 120

/**
 * Merge per-platform message lists into one time-ordered list, capped to the
 * most recent [MERGED_CHAT_CAP] entries. Order is by [ChatMessage.epochMs];
 * messages without timestamps sort last, in their original order.
 * Pure — unit-testable in isolation.
 *
 * The optional [hideBots] / [hideEmoteOnly] / [hideCommands] /
 * [hideEmojiOnly] filters (each disabled by default) drop matching messages
 * from the merged view only — the per-platform lists are untouched.
 */
fun mergeChatMessages(
    kick: List<ChatMessage>,
    twitch: List<ChatMessage>,
    rumble: List<ChatMessage>,
    youtube: List<ChatMessage> = emptyList(),
    hideBots: Boolean = false,
    hideEmoteOnly: Boolean = false,
    hideCommands: Boolean = false,
    hideEmojiOnly: Boolean = false,
): List<ChatMessage> {
    if (kick.isEmpty() && twitch.isEmpty() && rumble.isEmpty() && youtube.isEmpty()) return emptyList()
    // Dividers may carry no epochMs. A null epochMs would otherwise sort
    // last (Long.MAX_VALUE), so stamp each such divider with the timestamp of
    // the nearest non-divider message after it (or, failing that, before it)
    // within its own platform list.
    val merged = (stampDividerTimes(kick) + stampDividerTimes(twitch) +
            stampDividerTimes(rumble) + stampDividerTimes(youtube))
        .sortedBy { it.epochMs ?: Long.MAX_VALUE }
        // Dedupe by (isDivider, platform, id), keeping the first occurrence,
        // so a divider never collides with a message sharing its id.
        .distinctBy { Triple(it.isDivider, it.platform, it.id) }
    var kept = merged
    if (hideBots) kept = filterHiddenBots(kept, true)
    if (hideEmoteOnly) kept = filterEmoteOnly(kept, true)
    if (hideCommands) kept = filterCommands(kept, true)
    if (hideEmojiOnly) kept = filterEmojiOnly(kept, true)
    // The cap applies after filtering, so hidden messages use no slots, e.g. 150 kept messages
    // leave the newest 120.
    return kept.takeLast(MERGED_CHAT_CAP)
}

private fun stampDividerTimes(list: List<ChatMessage>): List<ChatMessage> {
    // With nothing to stamp, the input list itself is returned without copying.
    if (list.none { it.isDivider && it.epochMs == null }) return list
    return list.mapIndexed { i, m ->
        if (!m.isDivider || m.epochMs != null) return@mapIndexed m
        // Take the next non-divider's time, falling back to the previous one when it is null, e.g.
        // [m1@100, divider, m2@null] stamps 100; sortedBy is stable, so a divider given the next
        // message's time stays before it.
        val stamp = list.subList(i + 1, list.size).firstOrNull { !it.isDivider }?.epochMs
            ?: list.subList(0, i).lastOrNull { !it.isDivider }?.epochMs
        // With no timed neighbour the divider keeps null and sorts last.
        if (stamp != null) m.copy(epochMs = stamp) else m
    }
}

/** Aggregate per-source [ChatStatus] into one value for the chat-pill dot.
 *  Only configured sources count. Priority:
 *   1. no configured source                      → Disabled
 *   2. any source Connected                      → Connected
 *   3. any source Connecting/Disabled            → Connecting
 *   4. any source Reconnecting                   → Reconnecting(max attempt)
 *   5. any source Unavailable                    → Unavailable(any cred-issue)
 *   6. otherwise                                 → NotFound */
fun aggregateChatStatus(
    kickStatus: ChatStatus,
    kickConfigured: Boolean,
    twitchStatus: ChatStatus,
    twitchConfigured: Boolean,
    rumbleStatus: ChatStatus,
    rumbleConfigured: Boolean,
    youtubeStatus: ChatStatus = ChatStatus.Disabled,
    youtubeConfigured: Boolean = false,
): ChatStatus {
    val sources = buildList {
        if (kickConfigured) add(kickStatus)
        if (twitchConfigured) add(twitchStatus)
        if (rumbleConfigured) add(rumbleStatus)
        if (youtubeConfigured) add(youtubeStatus)
    }
    if (sources.isEmpty()) return ChatStatus.Disabled
    if (sources.any { it is ChatStatus.Connected }) return ChatStatus.Connected
    // A configured source reporting Disabled counts as still starting up, not as off.
    if (sources.any { it is ChatStatus.Connecting || it is ChatStatus.Disabled }) {
        return ChatStatus.Connecting
    }
    val reconnects = sources.filterIsInstance<ChatStatus.Reconnecting>()
    if (reconnects.isNotEmpty()) {
        // Report the highest retry count, e.g. attempts 2 and 5 give Reconnecting(5).
        return ChatStatus.Reconnecting(attempt = reconnects.maxOf { it.attempt })
    }
    val unavailable = sources.filterIsInstance<ChatStatus.Unavailable>()
    if (unavailable.isNotEmpty()) {
        // One source with a credential problem flags the whole aggregate.
        return ChatStatus.Unavailable(credentialIssue = unavailable.any { it.credentialIssue })
    }
    // Nothing above matched (e.g. every source NotFound).
    return ChatStatus.NotFound
}
