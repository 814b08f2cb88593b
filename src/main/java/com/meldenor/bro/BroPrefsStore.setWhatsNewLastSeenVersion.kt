/*
 * Stores the Int under WHATS_NEW_LAST_SEEN as passed, with no range or ordering check.
 */
package com.meldenor.bro

import androidx.datastore.preferences.core.MutablePreferences

internal fun MutablePreferences.setWhatsNewLastSeenVersion(versionCode: Int) { this[BroPrefsStore.WHATS_NEW_LAST_SEEN] = versionCode }
