package com.meldenor.bro

import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.emptyPreferences
import kotlinx.coroutines.flow.FlowCollector

/**
 * Catch handler for BroPrefsStore.chatTtsSkipEmojis. Swallows the
 * failure and emits empty preferences instead.
 */
internal suspend fun FlowCollector<Preferences>.chatTtsSkipEmojisFallback(
    cause: Throwable,
) {
    // Every key in this snapshot reads as absent, so collectors get a value instead of the error.
    emit(emptyPreferences())
}
