/*
 * Boolean callback that passes each toggle value unchanged to the view model's
 * setChatTtsSkipEmojis.
 */
package com.meldenor.bro.preview

import com.meldenor.bro.BroPrefsViewModel

class TtsSkipEmojisToggle(private val prefsViewModel: BroPrefsViewModel) : (Boolean) -> Unit {
    override fun invoke(enabled: Boolean) {
        prefsViewModel.setChatTtsSkipEmojis(enabled)
    }
}
