package com.meldenor.bro

import androidx.datastore.preferences.core.MutablePreferences

/**
 * Stores whether chat hides command messages.
 */
fun MutablePreferences.applyChatHideCommands(hide: Boolean) {
    // Writes false explicitly too, so the key is never removed here.
    this[BroPrefsStore.CHAT_HIDE_COMMANDS] = hide
}
