/*
 * Boolean callback that passes each toggle value unchanged to the view model's
 * setChatTtsSkipEmotes.
 */
package com.meldenor.bro.preview

import com.meldenor.bro.BroPrefsViewModel

class TtsSkipEmotesToggle(private val prefsViewModel: BroPrefsViewModel) : (Boolean) -> Unit {
    override fun invoke(enabled: Boolean) {
        prefsViewModel.setChatTtsSkipEmotes(enabled)
    }
}
