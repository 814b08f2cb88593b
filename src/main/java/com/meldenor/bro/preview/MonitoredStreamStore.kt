package com.meldenor.bro.preview

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.core.handlers.ReplaceFileCorruptionHandler
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.emptyPreferences
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.map

private val Context.monitoredStreamsDataStore: DataStore<Preferences> by preferencesDataStore(
    name = "bro_monitored_streams",
    corruptionHandler =
        ReplaceFileCorruptionHandler {
            // An unreadable file is replaced with empty preferences, so corruption shows up as an
            // empty list instead of an error.
            emptyPreferences()
        },
)

/**
 * Persists the monitored-stream list in DataStore Preferences.
 *
 * The whole list is a single JSON string under one
 * [stringPreferencesKey], so [mutate] can read the current list and DataStore's own `edit`
 * can write the transformed one atomically. A read failure yields an empty list, and the list
 * exposed by [streams] is capped at four entries.
 */
class MonitoredStreamStore(private val context: Context) : MonitoredStreamAccess {
    // Renaming this key orphans any list already stored.
    private val key: Preferences.Key<String> = stringPreferencesKey("monitored_streams_json")

    override val streams: Flow<List<MonitoredStream>> =
        context.monitoredStreamsDataStore.data
            .catch {
                // A failed read emits empty preferences, so collectors get an empty list instead
                // of an exception.
                emit(emptyPreferences())
            }
            .map { preferences ->
                MonitoredStreams.capped(MonitoredStreamCodec.decode(preferences[key]))
            }

    // The transform receives the full decoded list, not the capped one, and runs inside edit, so
    // the read and the write happen as one step.
    override suspend fun mutate(transform: (List<MonitoredStream>) -> List<MonitoredStream>) {
        context.monitoredStreamsDataStore.edit { preferences ->
            val updated = transform(MonitoredStreamCodec.decode(preferences[key]))
            preferences[key] = MonitoredStreamCodec.encode(updated)
        }
    }
}
