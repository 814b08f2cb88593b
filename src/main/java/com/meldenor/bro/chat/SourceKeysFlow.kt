/*
 * Turns each monitored stream list into the set of its chat source keys by passing it through
 * SourceKeysCollector.
 */
package com.meldenor.bro.chat

import com.meldenor.bro.preview.MonitoredStream
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

private class SourceKeysFlow(
    private val upstream: Flow<List<MonitoredStream>>,
    private val engine: BroChatEngine,
) : Flow<Set<String>> {

    /**
     * Each collect starts its own upstream collection.
     */
    override suspend fun collect(collector: FlowCollector<Set<String>>) = upstream.collect(SourceKeysCollector(collector, engine))
}
