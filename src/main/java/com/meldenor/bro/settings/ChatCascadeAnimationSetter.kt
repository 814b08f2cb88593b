/*
 * Toggle callback that passes the Boolean unchanged to setChatCascadeAnimation on the view model.
 */
package com.meldenor.bro.settings

import com.meldenor.bro.BroPrefsViewModel

internal class ChatCascadeAnimationSetter(
    private val viewModel: BroPrefsViewModel,
) : (Boolean) -> Unit {
    override fun invoke(enabled: Boolean) {
        viewModel.setChatCascadeAnimation(enabled)
    }
}
