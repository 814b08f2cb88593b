package com.meldenor.bro.settings

import com.meldenor.bro.BroPrefsViewModel

/**
 * Toggle callback; the Boolean goes unchanged to setChatShowBadges on the receiver.
 */
internal class ChatShowBadgesSetter(
    private val receiver: BroPrefsViewModel,
) : (Boolean) -> Unit {
    override fun invoke(p1: Boolean) {
        receiver.setChatShowBadges(p1)
    }
}
