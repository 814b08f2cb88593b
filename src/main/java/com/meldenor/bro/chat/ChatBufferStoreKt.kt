/*
 * Gives each Context a Preferences DataStore, created by the preferencesDataStore delegate, under
 * the file name bro_chat_buffer.
 */
@file:JvmName("ChatBufferStoreKt")

package com.meldenor.bro.chat

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.core.handlers.ReplaceFileCorruptionHandler
import androidx.datastore.preferences.preferencesDataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.emptyPreferences

internal val Context.chatBufferDataStore: DataStore<Preferences> by preferencesDataStore(
	name = "bro_chat_buffer",
	corruptionHandler = ReplaceFileCorruptionHandler {
		// A corrupt file is replaced with empty preferences, which drops the buffered chat and the
		// fingerprint.
		emptyPreferences()
	}
)
