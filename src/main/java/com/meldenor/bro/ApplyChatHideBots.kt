package com.meldenor.bro

import androidx.datastore.preferences.core.MutablePreferences

/**
 * Stores whether chat hides messages from bots.
 */
fun MutablePreferences.applyChatHideBots(hide: Boolean) {
    // Changes only this MutablePreferences; it persists once the caller's edit commits.
    this[BroPrefsStore.CHAT_HIDE_BOTS] = hide
}
