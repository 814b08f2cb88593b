package com.meldenor.bro.preview

import com.meldenor.bro.BroPrefsViewModel

/**
 * Callback used by `TtsOptionsSheet` to switch chat TTS on or off through
 * [BroPrefsViewModel.setChatTtsEnabled].
 */
class TtsEnabledToggle(private val prefsViewModel: BroPrefsViewModel) : (Boolean) -> Unit {
    /**
     * The new state is forwarded unchanged; nothing is validated or debounced here.
     */
    override fun invoke(enabled: Boolean) {
        prefsViewModel.setChatTtsEnabled(enabled)
    }
}
