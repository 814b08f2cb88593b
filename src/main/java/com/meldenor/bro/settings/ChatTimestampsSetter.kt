package com.meldenor.bro.settings

import com.meldenor.bro.BroPrefsViewModel

/**
 * Toggle callback; the Boolean goes unchanged to setChatTimestamps on the receiver.
 */
internal class ChatTimestampsSetter(
    private val receiver: BroPrefsViewModel,
) : (Boolean) -> Unit {
    override fun invoke(p1: Boolean) {
        receiver.setChatTimestamps(p1)
    }
}
