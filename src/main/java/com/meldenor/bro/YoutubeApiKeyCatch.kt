package com.meldenor.bro

import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.emptyPreferences
import kotlinx.coroutines.flow.FlowCollector

/** Falls back to empty preferences whenever reading the store fails. */
internal suspend fun FlowCollector<Preferences>.youtubeApiKeyCatch(e: Throwable) {
    // The error is discarded, so readers see no stored values at all.
    emit(emptyPreferences())
}
