/*
 * Passes each Boolean it receives straight to viewModel.setBackgroundChatEnabled, as a reusable
 * (Boolean) -> Unit callback.
 */
package com.meldenor.bro.settings

import com.meldenor.bro.BroPrefsViewModel

internal class SetBackgroundChatEnabledToggle(
    private val viewModel: BroPrefsViewModel,
) : (Boolean) -> Unit {
    override fun invoke(enabled: Boolean) {
        viewModel.setBackgroundChatEnabled(enabled)
    }
}
