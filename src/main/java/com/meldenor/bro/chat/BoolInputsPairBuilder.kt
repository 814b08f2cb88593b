/*
 * Pairs the enabled flag with the TTS inputs, flag first.
 */
package com.meldenor.bro.chat

private class BoolInputsPairBuilder {
    suspend fun build(enabled: Boolean, inp: BroChatEngine.TtsSpeakInputs): Pair<Boolean, BroChatEngine.TtsSpeakInputs> =
        enabled to inp
}
