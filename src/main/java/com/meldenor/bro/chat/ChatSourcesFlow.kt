package com.meldenor.bro.chat

import com.meldenor.bro.chat.BroChatEngine.ChatSource
import com.meldenor.bro.preview.MonitoredStream
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Derives the set of chat sources from a streams flow. Each snapshot is mapped to
 * the streams that have a chat source (streams without one are skipped), with
 * duplicates removed and first-seen order preserved.
 */
private class ChatSourcesFlow(
    private val upstream: Flow<List<MonitoredStream>>,
    private val engine: BroChatEngine,
) : Flow<List<ChatSource>> {
    override suspend fun collect(collector: FlowCollector<List<ChatSource>>) {
        // Every upstream snapshot yields exactly one emission, even when no stream has a chat
        // source, so an empty list is emitted rather than skipped.
        upstream.collect { snapshot ->
            collector.emit(
                snapshot.mapNotNull { with(engine) { it.chatSource() } }.distinct()
            )
        }
    }
}
