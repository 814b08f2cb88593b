package com.meldenor.bro.preview

import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow

/**
 * Polls every [targets] every 30 seconds, emitting an id→info map each round.
 */
internal fun MultiPreviewViewModel.pollFlow(
    targets: List<PollTarget>,
): Flow<Map<String, TileLiveInfo>> = flow {
    // Never completes; the 30-second wait starts after a round finishes, so rounds are spaced 30
    // seconds plus poll time.
    while (true) {
        emit(pollAllTargets(targets).toMap())
        delay(30_000L)
    }
}
