/*
 * Boolean callback that passes each toggle value straight to the view model's setChatTtsSkipBots.
 */
package com.meldenor.bro.preview

import com.meldenor.bro.BroPrefsViewModel

class TtsSkipBotsToggle(private val prefsViewModel: BroPrefsViewModel) : (Boolean) -> Unit {
    override fun invoke(enabled: Boolean) {
        prefsViewModel.setChatTtsSkipBots(enabled)
    }
}
