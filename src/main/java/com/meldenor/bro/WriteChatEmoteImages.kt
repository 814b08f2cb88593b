package com.meldenor.bro

import androidx.datastore.preferences.core.MutablePreferences

/**
 * Writes the chat-message emote-image toggle.
 */
internal fun MutablePreferences.writeChatEmoteImages(enabled: Boolean) {
    // Overwrites any earlier value stored under this key; false is stored, not removed.
    this[BroPrefsStore.CHAT_EMOTE_IMAGES] = enabled
}
