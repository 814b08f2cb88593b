/*
 * Passes each Boolean it receives straight to viewModel.setChatThirdPartyEmotes, as a (Boolean) ->
 * Unit callback.
 */
package com.meldenor.bro.settings

import com.meldenor.bro.BroPrefsViewModel

internal class SetChatThirdPartyEmotesToggle(
    private val viewModel: BroPrefsViewModel,
) : (Boolean) -> Unit {
    override fun invoke(enabled: Boolean) {
        viewModel.setChatThirdPartyEmotes(enabled)
    }
}
