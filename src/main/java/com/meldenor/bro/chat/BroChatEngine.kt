package com.meldenor.bro.chat

import com.meldenor.stream.core.chat.ChatMessage
import com.meldenor.stream.core.chat.capChatRetention

/**
 * Pure decision for stamping the Rumble history divider. Returns
 * `(divider to-stamp, pending')`: a non-null first element means "stamp this
 * divider next"; `pending'` is the new value of the pending flag.
 *
 *   - `fetchSucceeded = false`: leave the flag as it was, stamp nothing.
 *   - `fetchSucceeded = true`: the flag is always cleared; the divider is
 *     stamped only when the flag was still set and the window is non-empty.
 */
internal fun rumbleDividerToStamp(
    pending: Boolean,
    fetchSucceeded: Boolean,
    windowEmpty: Boolean,
    divider: ChatMessage,
): Pair<ChatMessage?, Boolean> = when {
    // A failed poll keeps the flag as it was, so a later successful poll can still stamp the
    // divider.
    !fetchSucceeded -> null to pending          // transient incomplete poll
    !pending -> null to false                   // one-shot: already stamped (or consumed)
    // An empty first window clears the flag, so this divider is never stamped later.
    windowEmpty -> null to false                // consume flag, emit nothing
    else -> divider to false                    // stamp on first window
}

/**
 * Pure decision of what to publish for one polled Rumble bucket.
 *
 * [rawWindowEmpty] tells whether the poll saw no comments at all; it defaults
 * to [window] emptiness.
 *
 * Disposition:
 *   - !fetchSucceeded: leave [existing] intact.
 *   - rawWindowEmpty: drop the bucket (emptyList).
 *   - otherwise: merge [window] into [existing]; if a [divider] is given and no
 *     divider is present yet, stamp it at the newest timestamp, re-sort and cap.
 */
internal fun rumbleBucketAfterPoll(
    existing: List<ChatMessage>,
    fetchSucceeded: Boolean,
    window: List<ChatMessage>,
    cap: Int,
    divider: ChatMessage? = null,
    rawWindowEmpty: Boolean = window.isEmpty(),
): List<ChatMessage> = when {
    !fetchSucceeded -> existing
    // An empty poll clears the whole bucket, including older lines. A failed poll, handled above,
    // keeps them.
    rawWindowEmpty -> emptyList()
    else -> {
        val merged = mergeRumbleWindow(existing, window, cap)
        // A bucket holds at most one divider, so later polls that pass a divider add nothing.
        if (divider != null && merged.none { it.isDivider }) {
            val anchor = merged.mapNotNull { it.epochMs }.maxOrNull()
            // Stamping at the newest time puts the divider after the latest line. For example,
            // with times 100 and 200 it gets 200, and the stable sort keeps it after the 200 line
            // because it is appended last. With no timestamps it keeps its own epochMs.
            val stamped = if (anchor != null) divider.copy(epochMs = anchor) else divider
            capChatRetention((merged + stamped).sortedBy { it.epochMs ?: Long.MAX_VALUE }, cap)
        } else {
            merged
        }
    }
}

/**
 * Append one chat message to a per-tab bucket, capped at [cap] entries —
 * de-duped by platform and id: a line already present is not appended again.
 */
internal fun appendChatLine(
    existing: List<ChatMessage>,
    line: ChatMessage,
    cap: Int,
): List<ChatMessage> {
    // A duplicate returns the bucket unchanged and is not capped again.
    if (existing.any { it.platform == line.platform && it.id == line.id }) return existing
    return capChatRetention(existing + line, cap)
}

/**
 * Append a batch of chat entries (messages and/or the splice divider) to one
 * per-tab bucket, one at a time through [appendChatLine].
 */
internal fun appendChatLines(
    existing: List<ChatMessage>,
    lines: List<ChatMessage>,
    cap: Int,
): List<ChatMessage> =
    lines.fold(existing) { acc, line -> appendChatLine(acc, line, cap) }

/**
 * Merge one polled Rumble window into the bucket: de-dupe by id (first
 * occurrence wins), sort chronologically (lines without a timestamp last),
 * then cap to [cap].
 */
internal fun mergeRumbleWindow(
    existing: List<ChatMessage>,
    window: List<ChatMessage>,
    cap: Int,
): List<ChatMessage> =
    capChatRetention(
        (existing + window).distinctBy { it.id }
            .sortedBy { it.epochMs ?: Long.MAX_VALUE },
        cap,
    )

/**
 * Splice a fetched Rumble [history] backscroll in ABOVE the [existing] bucket,
 * with [divider] in between, stamped at [history]'s newest timestamp. De-dupes
 * by divider flag, platform and id, then caps to [cap].
 */
internal fun spliceHistory(
    history: List<ChatMessage>,
    divider: ChatMessage,
    existing: List<ChatMessage>,
    cap: Int,
): List<ChatMessage> {
    // An empty or untimestamped history leaves the divider at its own epochMs. Order here comes
    // from position, not sorting.
    val anchor = history.mapNotNull { it.epochMs }.maxOrNull()
    val stamped = if (anchor != null) divider.copy(epochMs = anchor) else divider
    // The first occurrence wins, so a history copy replaces a duplicate in existing. The divider
    // flag in the key stops a message that shares the divider's id from displacing it.
    return capChatRetention(
        (history + stamped + existing)
            .distinctBy { Triple(it.isDivider, it.platform, it.id) },
        cap,
    )
}
