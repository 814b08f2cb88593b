package com.meldenor.bro

import androidx.datastore.preferences.core.MutablePreferences

/**
 * Stores whether text-to-speech announces the sender of a chat line.
 */
fun MutablePreferences.applyChatTtsAnnounceSender(announce: Boolean) {
    // Writes false explicitly too, so the key is never removed here.
    this[BroPrefsStore.CHAT_TTS_ANNOUNCE_SENDER] = announce
}
