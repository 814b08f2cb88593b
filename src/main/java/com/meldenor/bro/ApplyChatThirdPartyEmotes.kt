package com.meldenor.bro

import androidx.datastore.preferences.core.MutablePreferences

/**
 * Stores whether third-party emotes are enabled.
 */
fun MutablePreferences.applyChatThirdPartyEmotes(enabled: Boolean) {
    // Overwrites any earlier value under this key in the same edit.
    this[BroPrefsStore.CHAT_THIRD_PARTY_EMOTES] = enabled
}
