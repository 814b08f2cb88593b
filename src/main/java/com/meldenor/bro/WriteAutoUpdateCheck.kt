package com.meldenor.bro

import androidx.datastore.preferences.core.MutablePreferences

/**
 * Writes the auto-update check toggle.
 */
internal fun MutablePreferences.writeAutoUpdateCheck(enabled: Boolean) {
    // Overwrites any earlier value stored under this key; false is stored, not removed.
    this[BroPrefsStore.AUTO_UPDATE_CHECK] = enabled
}
