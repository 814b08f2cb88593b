/*
 * Sets the chat cascade-animation flag in mutable preferences; a later call with another value
 * replaces it.
 */
package com.meldenor.bro

import androidx.datastore.preferences.core.MutablePreferences

/**
 * Writes the chat-message cascade-animation toggle.
 */
internal fun MutablePreferences.writeChatCascadeAnimation(enabled: Boolean) {
    this[BroPrefsStore.CHAT_CASCADE_ANIMATION] = enabled
}
