package com.meldenor.bro.chat

import com.meldenor.bro.chat.BroChatEngine.Companion.PER_CHANNEL_CAP
import com.meldenor.bro.chat.BroChatEngine.Companion.RUMBLE_SOURCE_KEY
import com.meldenor.bro.chat.BroChatEngine.Companion.STATUS_FAIL_DECAY
import com.meldenor.stream.core.chat.ChatMessage
import com.meldenor.stream.core.chat.ChatStatus
import com.meldenor.stream.core.chat.RumbleChatWindow
import com.meldenor.stream.core.chat.RumbleFailureKind
import com.meldenor.stream.core.chat.SEEN_GIFT_IDS_CAP
import com.meldenor.stream.core.chat.accumulatedRumbleFailureKind
import com.meldenor.stream.core.chat.filterRumbleGifts
import com.meldenor.stream.core.chat.parseRumbleChatWindow
import com.meldenor.stream.core.chat.rumbleChatStatusAfterPoll
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.withContext

/**
 * Rumble chat lane: fetches the live-chat page, extracts the embedded chat
 * window, keeps only new gift messages, publishes them under the Rumble source
 * key and drives the lane's connection status. Polls until cancelled.
 */
@Suppress("LongParameterList", "LongMethod", "NestedBlockDepth", "CyclomaticComplexMethod")
internal suspend fun BroChatEngine.rumbleChatLane(
    videoUrl: String,
    isFirstStart: Ref.BooleanRef,
    persistedUrlFingerprint: String,
    perSource: MutableStateFlow<Map<String, List<ChatMessage>>>,
) {
    // The restored transcript is kept only on the first start for the same
    // video that was persisted; otherwise it is dropped.
    val firstStart =
        isFirstStart.element && rumbleUrlFingerprint(videoUrl) == persistedUrlFingerprint
    // Drops only the bucket; status and seen ids start fresh below in either case.
    if (!firstStart) perSource.update { it - RUMBLE_SOURCE_KEY }
    // Later restarts through the same ref never keep the restored transcript.
    isFirstStart.element = false
    // Cleared before the blank check, so a blank URL leaves no status entry at all.
    statusBySource.update { it - RUMBLE_SOURCE_KEY }
    // A blank URL also drops the bucket on first start and returns without polling.
    if (videoUrl.isBlank()) {
        perSource.update { it - RUMBLE_SOURCE_KEY }
        return
    }
    statusBySource.update { it + (RUMBLE_SOURCE_KEY to ChatStatus.Connecting) }
    // History divider, stamped into the bucket at most once.
    val preLiveDivider = rumbleHistoryDivider()
    var preLiveDividerPending = true
    val seen = LinkedHashSet<String>()
    // Failure streak as returned by `rumbleChatStatusAfterPoll`.
    var consecutiveFailures = 0
    // Failure class of the current streak; cleared when the streak resets.
    var streakFailureKind: RumbleFailureKind? = null
    // Last resolved live state; polls without a live signal leave it unchanged.
    var wasLive = false
    while (true) {
        // The extract+normalize runs on Dispatchers.Default.
        val fetch = fetchRumbleChatBody(videoUrl)
        // A failed fetch yields an empty window with null isLive, so the poll counts as having no
        // usable signal.
        val html = (fetch as? BroChatEngine.RumbleChatFetch.Success)?.body
        val window =
            if (html != null) {
                withContext(Dispatchers.Default) { parseRumbleChatWindow(html) }
            } else {
                RumbleChatWindow(emptyList(), null)
            }
        val polled = window.messages
        val hasUsableSignal = window.isLive != null
        // True on a poll that reports live while the last resolved state was not live.
        val justWentLive = window.isLive == true && !wasLive
        val freshMessages =
            filterRumbleGifts(
                raw = polled,
                seenGiftIds = seen,
                isFirstLiveObservation = justWentLive,
                cap = SEEN_GIFT_IDS_CAP,
            )
        // A poll with null isLive keeps the previous state, so a lost signal cannot retrigger the
        // pre-live path.
        wasLive = window.isLive ?: wasLive
        // Any poll that is not a failing fetch counts as UNKNOWN.
        val fetchFailure = fetch as? BroChatEngine.RumbleChatFetch.Failure
        val pollFailureKind = fetchFailure?.kind ?: RumbleFailureKind.UNKNOWN
        // Combined before the status call so the status reflects the whole streak, not just this
        // poll.
        streakFailureKind = accumulatedRumbleFailureKind(streakFailureKind, pollFailureKind)
        val (newStatus, newStreak) =
            rumbleChatStatusAfterPoll(
                hasUsableSignal,
                consecutiveFailures,
                STATUS_FAIL_DECAY,
                streakFailureKind,
            )
        consecutiveFailures = newStreak
        statusBySource.update { it + (RUMBLE_SOURCE_KEY to newStatus) }
        // Reset after publishing so the next streak starts with its own failure kind.
        if (newStreak == 0) streakFailureKind = null
        val dividerToStamp = rumbleDividerToStamp(preLiveDividerPending, hasUsableSignal, freshMessages.isEmpty(), preLiveDivider)
        // The second value says whether the divider is still unstamped.
        preLiveDividerPending = dividerToStamp.second
        perSource.update { current ->
            val buffer = current[RUMBLE_SOURCE_KEY].orEmpty()
            val next =
                rumbleBucketAfterPoll(
                    existing = buffer,
                    fetchSucceeded = hasUsableSignal,
                    window = freshMessages,
                    cap = PER_CHANNEL_CAP,
                    divider = dividerToStamp.first,
                    rawWindowEmpty = polled.isEmpty(),
                )
            // An empty bucket removes the key rather than storing an empty list.
            if (next.isEmpty()) current - RUMBLE_SOURCE_KEY else current + (RUMBLE_SOURCE_KEY to next)
        }
        // Cadence follows the failure streak.
        delay(
            rumblePollDelayMs(
                consecutiveFailures = consecutiveFailures,
            ),
        )
    }
}
