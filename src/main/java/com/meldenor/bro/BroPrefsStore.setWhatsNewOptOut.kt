/*
 * Stores the given flag under WHATS_NEW_OPT_OUT, overwriting any earlier value in this edit.
 */
package com.meldenor.bro

import androidx.datastore.preferences.core.MutablePreferences

internal fun MutablePreferences.setWhatsNewOptOut(optedOut: Boolean) { this[BroPrefsStore.WHATS_NEW_OPT_OUT] = optedOut }
