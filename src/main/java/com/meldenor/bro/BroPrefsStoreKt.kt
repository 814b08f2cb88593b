/*
 * Declares the Context-wide preferences DataStore backed by the file bro_ui_prefs.
 */
package com.meldenor.bro

import android.content.Context
import androidx.datastore.core.handlers.ReplaceFileCorruptionHandler
import androidx.datastore.preferences.core.emptyPreferences
import androidx.datastore.preferences.preferencesDataStore

/**
 * Corrupt files are replaced with empty preferences instead of failing every read.
 */
internal val Context.broPrefsDataStore by preferencesDataStore(
    name = "bro_ui_prefs",
    corruptionHandler = ReplaceFileCorruptionHandler { emptyPreferences() },
)
