/*
 * For each monitored-stream list received, emits downstream whether any stream in it is on the
 * RUMBLE platform.
 */
package com.meldenor.bro.chat

import com.meldenor.bro.preview.MonitoredPlatform
import com.meldenor.bro.preview.MonitoredStream

import kotlinx.coroutines.flow.FlowCollector

internal class RumblePresenceCollector(
    private val collector: FlowCollector<Boolean>,
) : FlowCollector<List<MonitoredStream>> {
    override suspend fun emit(value: List<MonitoredStream>) {
        // An empty list emits false.
        collector.emit(value.any { it.platform == MonitoredPlatform.RUMBLE })
    }
}
