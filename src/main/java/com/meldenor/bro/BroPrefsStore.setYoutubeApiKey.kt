/*
 * Stores the key under YOUTUBE_API_KEY after trimming surrounding whitespace from both ends.
 */
package com.meldenor.bro

import androidx.datastore.preferences.core.MutablePreferences

internal fun MutablePreferences.setYoutubeApiKey(key: String) { this[BroPrefsStore.YOUTUBE_API_KEY] = key.trim() }
