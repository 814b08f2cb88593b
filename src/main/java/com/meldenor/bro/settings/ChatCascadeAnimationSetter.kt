package com.meldenor.bro.settings

import com.meldenor.bro.BroPrefsViewModel

/**
 * Passes the toggle's Boolean straight to the prefs view model setter.
 */
internal class ChatCascadeAnimationSetter(
    private val receiver: BroPrefsViewModel,
) : (Boolean) -> Unit {
    override fun invoke(p1: Boolean) {
        receiver.setChatCascadeAnimation(p1)
    }
}
