/*
 * Keeps per-source chat message buffers and an optional Rumble link fingerprint in a Preferences
 * DataStore, with the messages stored as one string encoded by ChatBufferCodec. read returns both
 * values, write replaces both, and remove decodes, trims and re-encodes the stored map within a
 * single edit.
 */
package com.meldenor.bro.chat

import android.content.Context
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.emptyPreferences
import androidx.datastore.preferences.core.stringPreferencesKey
import com.meldenor.bro.chat.BroChatEngine.Companion.RUMBLE_SOURCE_KEY
import com.meldenor.stream.core.chat.ChatMessage
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.first

class ChatBufferStore(private val context: Context) {
	private val key = stringPreferencesKey("chat_buffer_json")
	private val rumbleUrlFingerprintKey = stringPreferencesKey("rumble_url_fingerprint")

	suspend fun read(): ChatBufferSnapshot {
		val prefs = context.chatBufferDataStore.data
			.catch { emit(emptyPreferences()) }
			.first()
		return ChatBufferSnapshot(
			bySource = ChatBufferCodec.decode(prefs[key]),
			rumbleUrlFingerprint = prefs[rumbleUrlFingerprintKey]
		)
	}

	suspend fun write(
		bySource: StateFlow<Map<String, List<ChatMessage>>>,
		rumbleUrlFingerprint: () -> String?
	) {
		context.chatBufferDataStore.edit { prefs ->
			prefs[key] = ChatBufferCodec.encode(bySource.value)
			val f = rumbleUrlFingerprint()
			// A null fingerprint deletes the key, so no older fingerprint outlives this write.
			if (f != null) prefs[rumbleUrlFingerprintKey] = f
			else prefs.remove(rumbleUrlFingerprintKey)
		}
	}

	/**
	 * Drops the buffered messages for [keys] in one DataStore edit and, when the
	 * Rumble source key is among them, the stored link fingerprint as well.
	 */
	suspend fun remove(keys: Set<String>) {
		if (keys.isEmpty()) return
		context.chatBufferDataStore.edit { prefs ->
			val current = ChatBufferCodec.decode(prefs[key])
			// The fingerprint is cleared even when no Rumble messages are stored.
			if (RUMBLE_SOURCE_KEY in keys) {
				prefs.remove(rumbleUrlFingerprintKey)
			}
			// The rewrite is skipped when none of the keys are stored: removing {"x"} from a map
			// holding only "y" leaves the string untouched.
			if (current.keys.any { it in keys }) {
				prefs[key] = ChatBufferCodec.encode(current - keys)
			}
		}
	}
}
