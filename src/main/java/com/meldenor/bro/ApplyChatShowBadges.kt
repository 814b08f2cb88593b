package com.meldenor.bro

import androidx.datastore.preferences.core.MutablePreferences

/**
 * Stores whether chat shows badges.
 */
fun MutablePreferences.applyChatShowBadges(show: Boolean) {
    // Writes false explicitly too, so the key is never removed here.
    this[BroPrefsStore.CHAT_SHOW_BADGES] = show
}
