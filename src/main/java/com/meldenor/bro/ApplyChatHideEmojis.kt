package com.meldenor.bro

import androidx.datastore.preferences.core.MutablePreferences

/**
 * Stores whether chat hides emojis.
 */
fun MutablePreferences.applyChatHideEmojis(hide: Boolean) {
    // Overwrites any earlier value under this key in the same edit.
    this[BroPrefsStore.CHAT_HIDE_EMOJIS] = hide
}
