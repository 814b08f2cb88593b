/*
 * Returns a copy of the TTS inputs with only announceSender replaced.
 */
package com.meldenor.bro.chat

private class TtsInputsCopy {
    suspend fun build(inp: BroChatEngine.TtsSpeakInputs, announceSender: Boolean): BroChatEngine.TtsSpeakInputs =
        inp.copy(announceSender = announceSender)
}
