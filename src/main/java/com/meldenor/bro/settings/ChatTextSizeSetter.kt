/*
 * Selection callback that passes the chosen ChatTextSize unchanged to setChatTextSize on the
 * preferences view model.
 */
package com.meldenor.bro.settings

import com.meldenor.bro.BroPrefsViewModel
import com.meldenor.stream.core.chat.ChatTextSize

internal class ChatTextSizeSetter(
    private val viewModel: BroPrefsViewModel,
) : (ChatTextSize) -> Unit {
    override fun invoke(size: ChatTextSize) {
        viewModel.setChatTextSize(size)
    }
}
