package com.meldenor.bro.preview

import com.meldenor.bro.chat.TtsVoicePicker

/**
 * Sends the voice name only to the picker's preview; no preference setter runs.
 */
class TtsVoicePreviewAction(private val voicePicker: TtsVoicePicker) : (String) -> Unit {
    override fun invoke(voiceName: String) {
        voicePicker.preview(voiceName)
    }
}
