/*
 * Stores whether background chat is enabled in mutable preferences, overwriting the previous
 * setting.
 */
package com.meldenor.bro

import androidx.datastore.preferences.core.MutablePreferences

/**
 * Writes the background-chat toggle.
 */
internal fun MutablePreferences.writeBackgroundChatEnabled(enabled: Boolean) {
    this[BroPrefsStore.BACKGROUND_CHAT_ENABLED] = enabled
}
