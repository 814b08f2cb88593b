/*
 * Passes each voice name it receives straight to viewModel.setChatTtsVoiceName, as a (String) ->
 * Unit callback.
 */
package com.meldenor.bro.settings

import com.meldenor.bro.BroPrefsViewModel

internal class SetChatTtsVoiceNameAction(
    private val viewModel: BroPrefsViewModel,
) : (String) -> Unit {
    override fun invoke(voiceName: String) {
        viewModel.setChatTtsVoiceName(voiceName)
    }
}
