package com.meldenor.bro.settings

import com.meldenor.bro.BroPrefsViewModel

/**
 * Toggle callback; the Boolean goes unchanged to setChatTimestamps on the view model.
 */
internal class ChatTimestampsSetter(
    private val viewModel: BroPrefsViewModel,
) : (Boolean) -> Unit {
    override fun invoke(enabled: Boolean) {
        viewModel.setChatTimestamps(enabled)
    }
}
