package com.meldenor.bro.preview

import com.meldenor.bro.chat.TtsVoicePicker

/**
 * Sends the id only to the picker's preview; no preference setter runs.
 */
class TtsVoicePreviewAction(private val voicePicker: TtsVoicePicker) : (String) -> Unit {
    override fun invoke(id: String) {
        voicePicker.preview(id)
    }
}
