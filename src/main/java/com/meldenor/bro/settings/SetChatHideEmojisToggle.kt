/*
 * Passes each Boolean it receives straight to viewModel.setChatHideEmojis, as a (Boolean) -> Unit
 * callback.
 */
package com.meldenor.bro.settings

import com.meldenor.bro.BroPrefsViewModel

internal class SetChatHideEmojisToggle(
    private val viewModel: BroPrefsViewModel,
) : (Boolean) -> Unit {
    override fun invoke(enabled: Boolean) {
        viewModel.setChatHideEmojis(enabled)
    }
}
