/*
 * Passes each Boolean it receives straight to viewModel.setChatTtsSkipCommands, as a (Boolean) ->
 * Unit callback.
 */
package com.meldenor.bro.settings

import com.meldenor.bro.BroPrefsViewModel

internal class SetChatTtsSkipCommandsToggle(
    private val viewModel: BroPrefsViewModel,
) : (Boolean) -> Unit {
    override fun invoke(enabled: Boolean) {
        viewModel.setChatTtsSkipCommands(enabled)
    }
}
