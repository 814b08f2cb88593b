/*
 * Stores the given flag under VIDEOS_ENABLED, overwriting any earlier value in this edit.
 */
package com.meldenor.bro

import androidx.datastore.preferences.core.MutablePreferences

internal fun MutablePreferences.setVideosEnabled(enabled: Boolean) { this[BroPrefsStore.VIDEOS_ENABLED] = enabled }
