package com.meldenor.bro.settings

import com.meldenor.bro.BroPrefsViewModel
import com.meldenor.stream.core.chat.ChatTextSize

/**
 * Forwards the chosen chat text size to the prefs view model unchanged.
 */
internal class ChatTextSizeSetter(
    private val receiver: BroPrefsViewModel,
) : (ChatTextSize) -> Unit {
    override fun invoke(p1: ChatTextSize) {
        receiver.setChatTextSize(p1)
    }
}
