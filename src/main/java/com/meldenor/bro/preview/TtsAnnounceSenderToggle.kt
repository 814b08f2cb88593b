/*
 * Boolean callback that passes each toggle value unchanged to the view model's
 * setChatTtsAnnounceSender.
 */
package com.meldenor.bro.preview

import com.meldenor.bro.BroPrefsViewModel

class TtsAnnounceSenderToggle(private val prefsViewModel: BroPrefsViewModel) : (Boolean) -> Unit {
    override fun invoke(enabled: Boolean) {
        prefsViewModel.setChatTtsAnnounceSender(enabled)
    }
}
