/*
 * Keeps one TtsVoicePicker across recompositions and shuts its text-to-speech engine down when the
 * caller leaves the composition.
 */
@file:JvmName("TtsVoicePickerKt")

package com.meldenor.bro.chat

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext

@Composable
fun rememberTtsVoicePicker(): TtsVoicePicker {
    val context = LocalContext.current
    val picker = remember { TtsVoicePicker(context) }
    DisposableEffect(Unit) {
        // The Unit key means release runs only on final disposal, not on recomposition.
        onDispose { picker.release() }
    }
    return picker
}
