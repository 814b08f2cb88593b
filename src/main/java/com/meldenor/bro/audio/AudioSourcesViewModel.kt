/*
 * Mirrors the stored audio sources into a StateFlow and writes every change back through the
 * store's mutate, with each write launched on the view model scope. add validates the URL and
 * checks the cap against the current snapshot before it queues the write, so a true result means
 * the source was accepted, not that it is already stored.
 */
package com.meldenor.bro.audio

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.meldenor.stream.core.websource.WebSource
import com.meldenor.stream.core.websource.WebSourceCodec
import com.meldenor.stream.core.websource.WebSourceMode
import com.meldenor.stream.core.websource.isAllowedWebSourceUrl
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import java.util.UUID

/** Exposes the stored audio sources plus add / toggle / remove. */
class AudioSourcesViewModel(app: Application) : AndroidViewModel(app) {
    private val store = BroAudioSourceStore(app)

    /**
     * Stays collected for 5 seconds after the last subscriber leaves and starts as an empty list
     * until the store emits.
     */
    val sources: StateFlow<List<WebSource>> = store.audioSources.stateIn(
        viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList(),
    )

    /** Adds an audio-only source if the URL is allowed and the cap isn't reached. Returns true on add. */
    fun add(url: String, name: String): Boolean {
        val clean = url.trim()
        if (!isAllowedWebSourceUrl(clean)) return false
        if (sources.value.size >= maxSources) return false
        val source = WebSource(
            id = UUID.randomUUID().toString(),
            name = name.trim(),
            url = clean,
            enabled = true,
            mode = WebSourceMode.AUDIO_ONLY,
        )
        viewModelScope.launch {
            // When upsertInto returns null, the list is written back unchanged.
            store.mutate { current -> WebSourceCodec.upsertInto(current, source) ?: current }
        }
        return true
    }

    fun setEnabled(id: String, enabled: Boolean) {
        viewModelScope.launch {
            // An id that matches no source leaves the list as it was.
            store.mutate { current ->
                current.map { if (it.id == id) it.copy(enabled = enabled) else it }
            }
        }
    }

    fun remove(id: String) {
        viewModelScope.launch { store.mutate { current -> current.filterNot { it.id == id } } }
    }

    /**
     * add rejects any call once 12 sources are present.
     */
    val maxSources: Int get() = 12
}
