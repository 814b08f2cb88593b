/*
 * Stores the name exactly as passed under CHAT_TTS_VOICE_NAME, with no trimming or checks.
 */
package com.meldenor.bro

import androidx.datastore.preferences.core.MutablePreferences

internal fun MutablePreferences.setChatTtsVoiceName(name: String) { this[BroPrefsStore.CHAT_TTS_VOICE_NAME] = name }
