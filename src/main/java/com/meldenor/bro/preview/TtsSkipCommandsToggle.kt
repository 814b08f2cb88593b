/*
 * Boolean callback that passes each toggle value unchanged to the view model's
 * setChatTtsSkipCommands.
 */
package com.meldenor.bro.preview

import com.meldenor.bro.BroPrefsViewModel

class TtsSkipCommandsToggle(private val prefsViewModel: BroPrefsViewModel) : (Boolean) -> Unit {
    override fun invoke(enabled: Boolean) {
        prefsViewModel.setChatTtsSkipCommands(enabled)
    }
}
