/*
 * Polls all targets in parallel in one scope and returns (id, info) pairs in input order.
 */
package com.meldenor.bro.preview

import kotlin.Pair
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope

// Polls all targets concurrently as `(id, info)` pairs.
internal suspend fun MultiPreviewViewModel.pollAllTargets(
    targets: List<PollTarget>,
): List<Pair<String, TileLiveInfo>> = coroutineScope {
    // awaitAll fails if any poll throws, which cancels the other polls.
    targets.map { target ->
        async { pollTargetPair(target) }
    }.awaitAll()
}
