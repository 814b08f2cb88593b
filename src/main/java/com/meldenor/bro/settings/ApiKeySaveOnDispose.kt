/*
 * Persists the draft API key when its Compose disposable effect is disposed.
 */
package com.meldenor.bro.settings

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.State
import com.meldenor.bro.BroPrefsViewModel

class ApiKeySaveOnDispose(
    private val latestDraft: State<String>,
    private val latestSaved: State<String>,
    private val prefsViewModel: BroPrefsViewModel,
) : DisposableEffectResult {
    override fun dispose() {
        // Both States are read at dispose time, and an unchanged draft skips the write.
        if (latestDraft.value != latestSaved.value) {
            prefsViewModel.setYoutubeApiKey(latestDraft.value)
        }
    }
}
