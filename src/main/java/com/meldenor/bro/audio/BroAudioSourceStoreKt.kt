/*
 * Provides the preferences DataStore behind BroAudioSourceStore, where a corrupt file is replaced
 * by empty preferences, so the store falls back to "[]".
 */
@file:JvmName("BroAudioSourceStoreKt")

package com.meldenor.bro.audio

import android.content.Context

import androidx.datastore.core.handlers.ReplaceFileCorruptionHandler
import androidx.datastore.preferences.core.emptyPreferences
import androidx.datastore.preferences.preferencesDataStore

/**
 * This top-level delegate gives every caller one shared DataStore for this file name, which
 * DataStore requires.
 */
internal val Context.broAudioSourcesDataStore by preferencesDataStore(
    name = "bro_audio_sources",
    corruptionHandler = ReplaceFileCorruptionHandler { emptyPreferences() },
)
