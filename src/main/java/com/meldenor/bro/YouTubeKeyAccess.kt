package com.meldenor.bro

import kotlinx.coroutines.flow.Flow

/** Read access to the stored YouTube Data API key. */
interface YouTubeKeyAccess {
    /**
     * No setter here, so holders can only observe the key.
     */
    val youtubeApiKey: Flow<String>
}
