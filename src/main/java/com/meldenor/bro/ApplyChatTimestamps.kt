package com.meldenor.bro

import androidx.datastore.preferences.core.MutablePreferences

/**
 * Show/hide the timestamp on each chat line.
 */
fun MutablePreferences.applyChatTimestamps(enabled: Boolean) {
    // Changes only this MutablePreferences; it persists once the caller's edit commits.
    this[BroPrefsStore.CHAT_TIMESTAMPS] = enabled
}
