package com.meldenor.bro.audio

import android.content.Context

import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.emptyPreferences
import androidx.datastore.preferences.core.stringPreferencesKey

import com.meldenor.stream.core.websource.WebSource
import com.meldenor.stream.core.websource.WebSourceCodec

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.map

/**
 * Store for audio web sources, kept as one JSON list in a preferences DataStore.
 */
class BroAudioSourceStore(private val context: Context) : AudioSourceAccess {
    /**
     * The key name is what is saved on disk; renaming it leaves previously saved sources unread.
     */
    private val key = stringPreferencesKey("audio_sources_json")

    /** All currently-stored audio web sources; read errors yield an empty list. */
    val audioSources: Flow<List<WebSource>> = context.broAudioSourcesDataStore.data
        .catch { emit(emptyPreferences()) }
        .map { prefs -> WebSourceCodec.parse(prefs[key] ?: "[]") }

    /** Atomically reads the stored list, applies [transform] and writes the result back. */
    override suspend fun mutate(transform: (List<WebSource>) -> List<WebSource>) {
        // Edits run one at a time, so concurrent mutate calls each see the previous result rather
        // than overwriting it.
        context.broAudioSourcesDataStore.edit { prefs ->
            val current = WebSourceCodec.parse(prefs[key] ?: "[]")
            // The transform's result replaces the whole stored list, so returning an empty list
            // clears it.
            prefs[key] = WebSourceCodec.encode(transform(current))
        }
    }
}
