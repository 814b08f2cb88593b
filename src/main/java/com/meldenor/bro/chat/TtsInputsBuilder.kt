package com.meldenor.bro.chat

import com.meldenor.stream.core.chat.ChatMessage

private class TtsInputsBuilder {
    /**
     * announceSender is always false here; another value needs a copy afterwards.
     */
    suspend fun build(
        bySource: Map<String, List<ChatMessage>>,
        skipBots: Boolean,
        skipCommands: Boolean,
        skipEmote: Boolean,
        skipEmoji: Boolean,
    ): BroChatEngine.TtsSpeakInputs =
        BroChatEngine.TtsSpeakInputs(bySource, skipEmote, skipBots, false, skipCommands, skipEmoji)
}
