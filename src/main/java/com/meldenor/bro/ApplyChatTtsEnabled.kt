package com.meldenor.bro

import androidx.datastore.preferences.core.MutablePreferences

/**
 * Stores whether text-to-speech is enabled for chat lines.
 */
fun MutablePreferences.applyChatTtsEnabled(enabled: Boolean) {
    // Stored false is distinct from an absent key and its read-side default.
    this[BroPrefsStore.CHAT_TTS_ENABLED] = enabled
}
