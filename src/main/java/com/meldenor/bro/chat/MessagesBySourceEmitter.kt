package com.meldenor.bro.chat

import com.meldenor.stream.core.chat.ChatMessage
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.flow.FlowCollector

/** Forwards each chat snapshot to [producer] and marks the buffer hydrated after the first one. */
internal class MessagesBySourceEmitter(
    private val producer: ProducerScope<Map<String, List<ChatMessage>>>,
    private val hydrationSignaled: Ref.BooleanRef,
    private val engine: BroChatEngine,
) : FlowCollector<Map<String, List<ChatMessage>>> {

    /**
     * Hydration is flagged only after the first snapshot has been sent to the producer.
     */
    override suspend fun emit(map: Map<String, List<ChatMessage>>) {
        producer.send(map)
        // The shared ref makes bufferHydrated get written once; later emissions skip the write.
        if (!hydrationSignaled.element) {
            hydrationSignaled.element = true
            engine.bufferHydrated.value = true
        }
    }
}
