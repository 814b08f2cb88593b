package com.meldenor.bro.chat

import kotlinx.coroutines.flow.FlowCollector

/**
 * Starts the chat TTS when the feature turns on and shuts it down when it turns off.
 */
private class TtsToggleCollector(
    private val engine: BroChatEngine,
) : FlowCollector<Boolean> {
    /**
     * Acts on every emission, so a repeated true calls init again.
     */
    override suspend fun emit(value: Boolean) {
        val tts = engine.chatTts
        if (value) {
            tts.init()
        } else {
            tts.shutdown()
        }
    }
}
