package com.meldenor.bro.preview

/**
 * Sealed, so a `when` over the three cases is exhaustive. Offline is kept apart from `Failed` so
 * callers can tell offline from an error.
 */
sealed interface KickResolution {
    /**
     * The channel is live; [playbackUrl] is the normalized stream URL.
     *
     * [startEpochMs] is the epoch-ms the current livestream went live (parsed from Kick's
     * `livestream.start_time`, falling back to `created_at`, both UTC), or null when Kick didn't
     * report a usable one.
     */
    data class Live(
        val playbackUrl: String,
        val title: String?,
        val viewerCount: Int?,
        val startEpochMs: Long?,
    ) : KickResolution

    /** The channel exists but isn't currently broadcasting. */
    data object Offline : KickResolution

    /** Couldn't resolve — network error, unknown channel, malformed response. */
    data class Failed(val reason: String) : KickResolution
}
