/*
 * Stores the given flag under CHAT_TTS_SKIP_BOTS, overwriting any earlier value in this edit.
 */
package com.meldenor.bro

import androidx.datastore.preferences.core.MutablePreferences

internal fun MutablePreferences.setChatTtsSkipBots(skip: Boolean) { this[BroPrefsStore.CHAT_TTS_SKIP_BOTS] = skip }
