package com.meldenor.bro

import androidx.datastore.preferences.core.MutablePreferences

/**
 * Stores whether text-to-speech uses a random voice.
 */
fun MutablePreferences.applyChatTtsRandomVoice(random: Boolean) {
    // Overwrites any earlier value under this key in the same edit.
    this[BroPrefsStore.CHAT_TTS_RANDOM_VOICE] = random
}
