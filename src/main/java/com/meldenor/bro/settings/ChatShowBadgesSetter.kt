package com.meldenor.bro.settings

import com.meldenor.bro.BroPrefsViewModel

/**
 * Toggle callback; the Boolean goes unchanged to setChatShowBadges on the view model.
 */
internal class ChatShowBadgesSetter(
    private val viewModel: BroPrefsViewModel,
) : (Boolean) -> Unit {
    override fun invoke(enabled: Boolean) {
        viewModel.setChatShowBadges(enabled)
    }
}
