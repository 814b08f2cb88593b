/*
 * Boolean callback that sends each toggle value, as received, to the view model's
 * setChatTtsRandomVoice.
 */
package com.meldenor.bro.preview

import com.meldenor.bro.BroPrefsViewModel

class TtsRandomVoiceToggle(private val prefsViewModel: BroPrefsViewModel) : (Boolean) -> Unit {
    override fun invoke(enabled: Boolean) {
        prefsViewModel.setChatTtsRandomVoice(enabled)
    }
}
