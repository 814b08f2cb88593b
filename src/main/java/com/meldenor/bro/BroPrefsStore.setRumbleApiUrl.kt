/*
 * Stores the URL under RUMBLE_API_URL after trimming, so " u " is saved as "u".
 */
package com.meldenor.bro

import androidx.datastore.preferences.core.MutablePreferences

internal fun MutablePreferences.setRumbleApiUrl(url: String) { this[BroPrefsStore.RUMBLE_API_URL] = url.trim() }
