package com.meldenor.bro

import kotlinx.coroutines.flow.Flow

/** Stored Rumble API URL and its setter. */
interface RumbleSecretAccess {
    val rumbleApiUrl: Flow<String>
    /**
     * Suspending, so it can only be called from a coroutine.
     */
    suspend fun setRumbleApiUrl(url: String)
}
