package com.meldenor.bro.chat

import com.meldenor.bro.preview.MonitoredPlatform
import com.meldenor.bro.preview.MonitoredStream
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Cold [Flow]<[Boolean]> that emits `true` while [monitored] contains at
 * least one [MonitoredStream] whose platform is `YOUTUBE`, `false` otherwise.
 */
private class YouTubePresenceFlow(private val monitored: Flow<List<MonitoredStream>>) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        // Emits once per upstream list with no deduplication, so equal results repeat; an empty
        // list emits false.
        monitored.collect { list ->
            collector.emit(list.any { it.platform == MonitoredPlatform.YOUTUBE })
        }
    }
}
