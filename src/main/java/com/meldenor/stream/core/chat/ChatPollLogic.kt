package com.meldenor.stream.core.chat

/**
 * Pure state machine for Rumble poll outcomes. Below the [decay] streak a
 * failed poll keeps the [current] status.
 */
internal fun nextRumbleChatStatus(
    current: ChatStatus,
    fetchSucceeded: Boolean,
    failureStreak: Int,
    decay: Int,
): RumbleChatPoll {
    // A decay below 1 throws IllegalArgumentException before any state is computed.
    require(decay >= 1) { "decay must be >= 1 so the first crossing yields Reconnecting(1), was $decay" }
    return if (fetchSucceeded) {
        // Any success resets the streak to 0, whatever its prior length.
        RumbleChatPoll(ChatStatus.Connected, failureStreak = 0)
    } else {
        val nextStreak = failureStreak + 1
        val nextStatus = if (nextStreak >= decay) {
            // Attempt counts from the decay crossing: with decay 3, streak 3 gives attempt 1 and
            // streak 4 gives attempt 2.
            ChatStatus.Reconnecting(attempt = nextStreak - decay + 1)
        } else current
        RumbleChatPoll(nextStatus, failureStreak = nextStreak)
    }
}

/** Classify a failed fetch so the lead can render the right reason. */
internal fun rumbleFailureKindForHttpCode(code: Int): RumbleFailureKind = when (code) {
    // Every other code, including 5xx, classifies as UNKNOWN.
    401, 403 -> RumbleFailureKind.CREDENTIAL
    else -> RumbleFailureKind.UNKNOWN
}

/**
 * Fold the latest failure into the running streak kind. CREDENTIAL is sticky:
 * once seen in the streak, later non-credential failures don't replace it.
 */
internal fun accumulatedRumbleFailureKind(
    priorInStreak: RumbleFailureKind?,
    latest: RumbleFailureKind,
): RumbleFailureKind =
    if (priorInStreak == RumbleFailureKind.CREDENTIAL) RumbleFailureKind.CREDENTIAL else latest

/**
 * Pure transition for one Rumble poll, given the [failureKind] classification.
 * A failed poll that reaches the [decay] streak becomes [ChatStatus.Unavailable]
 * carrying that classification; otherwise [ChatStatus.Reconnecting].
 * Returns (nextStatus, nextStreak).
 */
internal fun rumbleChatStatusAfterPoll(
    fetchSucceeded: Boolean,
    priorFailureStreak: Int,
    decay: Int,
    failureKind: RumbleFailureKind,
): Pair<ChatStatus, Int> {
    if (fetchSucceeded) return ChatStatus.Connected to 0

    val nextStreak = priorFailureStreak + 1
    val nextStatus = if (failureStreakDecayed(nextStreak, decay)) {
        ChatStatus.Unavailable(credentialIssue = failureKind == RumbleFailureKind.CREDENTIAL)
    } else {
        // Here attempt equals the raw streak, unlike nextRumbleChatStatus, which counts from the
        // decay crossing.
        ChatStatus.Reconnecting(nextStreak)
    }
    return nextStatus to nextStreak
}

/**
 * Pure transition for one Rumble poll. Every failure — credential or not —
 * crosses the same [decay] streak, so the classification only tunes WHICH
 * prompt shows after that streak decays.
 */
internal fun rumbleChatStatusWithUnavailable(
    current: ChatStatus,
    fetchSucceeded: Boolean,
    failureStreak: Int,
    decay: Int,
    failureKind: RumbleFailureKind,
): RumbleChatPoll {
    val poll = nextRumbleChatStatus(current, fetchSucceeded, failureStreak, decay)
    // Every decayed failure past this check becomes Unavailable, so this function never returns
    // Reconnecting.
    if (fetchSucceeded || !failureStreakDecayed(poll.failureStreak, decay)) return poll
    return RumbleChatPoll(
        ChatStatus.Unavailable(credentialIssue = failureKind == RumbleFailureKind.CREDENTIAL),
        failureStreak = poll.failureStreak,
    )
}

/** True once the failure streak has reached [decayAfter]. */
internal fun failureStreakDecayed(streak: Int, decayAfter: Int): Boolean =
    streak >= decayAfter
