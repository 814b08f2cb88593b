package com.meldenor.bro

import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.emptyPreferences
import kotlinx.coroutines.flow.FlowCollector

// Error fallback: emits empty preferences instead of propagating the failure.
private suspend fun FlowCollector<Preferences>.emitEmptyPreferencesForChatTimestamps(e: Throwable) =
    emit(emptyPreferences())
