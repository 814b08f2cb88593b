/*
 * Feeds each per-source chat map from the state flow into the producer channel through
 * MessagesBySourceEmitter, which sets the shared hydration ref and the engine's bufferHydrated
 * flag only once.
 */
package com.meldenor.bro.chat

import com.meldenor.stream.core.chat.ChatMessage
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.flow.MutableStateFlow

internal suspend fun BroChatEngine.collectMessagesBySource(
    perSource: MutableStateFlow<Map<String, List<ChatMessage>>>,
    producer: ProducerScope<Map<String, List<ChatMessage>>>,
    hydrationSignaled: Ref.BooleanRef,
) {
    perSource.collect(
        MessagesBySourceEmitter(
            producer = producer,
            hydrationSignaled = hydrationSignaled,
            engine = this@collectMessagesBySource,
        ),
    )
}
