package com.meldenor.bro.chat

import com.meldenor.bro.preview.MonitoredStream

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Maps the monitored-stream list to whether any stream is on Rumble.
 */
internal class RumblePresenceFlow(
    private val source: Flow<List<MonitoredStream>>,
) : Flow<Boolean> {
    /**
     * Cold flow: each collect subscribes to source anew and maps every emitted list.
     */
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        source.collect(RumblePresenceCollector(collector))
    }
}
