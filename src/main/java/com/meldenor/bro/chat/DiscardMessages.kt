package com.meldenor.bro.chat

import com.meldenor.stream.core.chat.ChatMessage
import kotlinx.coroutines.flow.FlowCollector

/** A sink that lets [BroChatEngine.watchMessages] collect the source flow without doing anything with the messages. */
internal object DiscardMessages : FlowCollector<Map<String, List<ChatMessage>>> {
    /**
     * Collecting is the point; every emitted map is dropped unused.
     */
    override suspend fun emit(value: Map<String, List<ChatMessage>>) = Unit
}
