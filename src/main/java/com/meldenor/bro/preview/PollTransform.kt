package com.meldenor.bro.preview

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flowOf

// With no targets a single empty map is emitted; otherwise the polling flow is followed.
internal suspend fun FlowCollector<Map<String, TileLiveInfo>>.emitPolls(
    model: MultiPreviewViewModel,
    targets: List<PollTarget>,
) {
    // An empty map is emitted once and the flow completes, rather than looping on nothing.
    if (targets.isEmpty()) {
        emitAll(flowOf(emptyMap()))
        return
    }
    // This call never returns, because pollFlow loops forever.
    emitAll(model.pollFlow(targets))
}
