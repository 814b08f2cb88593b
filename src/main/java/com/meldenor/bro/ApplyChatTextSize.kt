package com.meldenor.bro

import androidx.datastore.preferences.core.MutablePreferences
import com.meldenor.stream.core.chat.ChatTextSize

/**
 * Chat message text size — stored as the [ChatTextSize] enum name.
 */
fun MutablePreferences.applyChatTextSize(size: ChatTextSize) {
    // Stores the enum name, so renaming a ChatTextSize constant strands previously saved values.
    this[BroPrefsStore.CHAT_TEXT_SIZE] = size.name
}
