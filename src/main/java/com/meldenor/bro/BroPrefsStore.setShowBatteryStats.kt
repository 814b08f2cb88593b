/*
 * Stores the given flag under SHOW_BATTERY_STATS, overwriting any earlier value in this edit.
 */
package com.meldenor.bro

import androidx.datastore.preferences.core.MutablePreferences

internal fun MutablePreferences.setShowBatteryStats(show: Boolean) { this[BroPrefsStore.SHOW_BATTERY_STATS] = show }
