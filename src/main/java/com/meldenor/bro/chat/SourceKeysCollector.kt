package com.meldenor.bro.chat

import com.meldenor.bro.preview.MonitoredStream
import kotlinx.coroutines.flow.FlowCollector

/**
 * Maps the monitored stream list to the set of keys of the chat sources those streams have.
 */
internal class SourceKeysCollector(
    private val downstream: FlowCollector<Set<String>>,
    private val engine: BroChatEngine,
) : FlowCollector<List<MonitoredStream>> {

    /**
     * Streams without a chat source drop out; streams sharing a key yield one entry.
     */
    override suspend fun emit(value: List<MonitoredStream>) =
        downstream.emit(value.mapNotNull { with(engine) { it.chatSource() } }.map { it.key }.toSet())
}
