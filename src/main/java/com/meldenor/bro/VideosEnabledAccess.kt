package com.meldenor.bro

import kotlinx.coroutines.flow.Flow

/** Read access to the videos-enabled option. */
interface VideosEnabledAccess {
    /**
     * No setter here, so holders can only observe the value.
     */
    val videosEnabled: Flow<Boolean>
}
