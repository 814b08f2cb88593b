package com.meldenor.bro.audio

import com.meldenor.stream.core.websource.WebSource

/** Applies a transform to the stored list of audio sources. */
interface AudioSourceAccess {
    /**
     * The transform receives the current list and returns the list to store.
     */
    suspend fun mutate(transform: (List<WebSource>) -> List<WebSource>)
}
