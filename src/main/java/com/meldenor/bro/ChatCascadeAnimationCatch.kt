/*
 * Turns any exception from the upstream preferences flow into a single emission of empty
 * Preferences.
 */
package com.meldenor.bro

import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.emptyPreferences
import kotlinx.coroutines.flow.FlowCollector

suspend fun FlowCollector<Preferences>.chatCascadeAnimationCatch(e: Throwable) {
    emit(emptyPreferences())
}
