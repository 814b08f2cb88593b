/*
 * Passes each Boolean it receives straight to viewModel.setChatTtsAnnounceSender, as a reusable
 * (Boolean) -> Unit callback.
 */
package com.meldenor.bro.settings

import com.meldenor.bro.BroPrefsViewModel

internal class SetChatTtsAnnounceSenderToggle(
    private val viewModel: BroPrefsViewModel,
) : (Boolean) -> Unit {
    override fun invoke(enabled: Boolean) {
        viewModel.setChatTtsAnnounceSender(enabled)
    }
}
