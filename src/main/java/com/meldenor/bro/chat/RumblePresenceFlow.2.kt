package com.meldenor.bro.chat

import com.meldenor.bro.preview.MonitoredPlatform
import com.meldenor.bro.preview.MonitoredStream
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Cold [Flow]<[Boolean]> that emits `true` while [monitored] contains
 * at least one [MonitoredStream] whose platform is `RUMBLE`, `false` otherwise.
 */
private class RumblePresenceFlow(private val monitored: Flow<List<MonitoredStream>>) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        // Each upstream list yields one emission, even if unchanged; an empty list emits false,
        // and collection ends with upstream.
        monitored.collect { list ->
            collector.emit(list.any { it.platform == MonitoredPlatform.RUMBLE })
        }
    }
}
