package com.meldenor.bro

import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.emptyPreferences
import kotlinx.coroutines.flow.FlowCollector

/** Falls back to empty preferences whenever reading the store fails. */
internal suspend fun FlowCollector<Preferences>.whatsNewOptOutCatch(e: Throwable) {
    // The error is dropped, so a failed read looks like an unset store.
    emit(emptyPreferences())
}
