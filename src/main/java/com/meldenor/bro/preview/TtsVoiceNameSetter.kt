/*
 * String callback that sends the voice name to setChatTtsVoiceName without checking it first.
 */
package com.meldenor.bro.preview

import com.meldenor.bro.BroPrefsViewModel

class TtsVoiceNameSetter(private val prefsViewModel: BroPrefsViewModel) : (String) -> Unit {
    override fun invoke(voiceName: String) {
        prefsViewModel.setChatTtsVoiceName(voiceName)
    }
}
