/*
 * Stores the alerts-muted flag into mutable preferences, replacing any earlier value.
 */
package com.meldenor.bro

import androidx.datastore.preferences.core.MutablePreferences

/**
 * Writes the alerts-muted toggle.
 */
internal fun MutablePreferences.writeAlertsMuted(muted: Boolean) {
    this[BroPrefsStore.ALERTS_MUTED] = muted
}
