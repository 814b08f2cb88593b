/*
 * Sends each voice string it receives to the picker's preview method, as a (String) -> Unit
 * callback.
 */
package com.meldenor.bro.settings

import com.meldenor.bro.chat.TtsVoicePicker

internal class PreviewTtsVoiceAction(
    private val picker: TtsVoicePicker,
) : (String) -> Unit {
    override fun invoke(voice: String) {
        picker.preview(voice)
    }
}
