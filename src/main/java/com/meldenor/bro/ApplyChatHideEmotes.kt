package com.meldenor.bro

import androidx.datastore.preferences.core.MutablePreferences

/**
 * Stores whether chat hides emotes.
 */
fun MutablePreferences.applyChatHideEmotes(hide: Boolean) {
    // Stored false is distinct from an absent key and its read-side default.
    this[BroPrefsStore.CHAT_HIDE_EMOTES] = hide
}
