package com.meldenor.bro.preview

/**
 * Typed result of a Twitch login → HLS resolution. Gives the caller a three-way
 * outcome: Live with the playback URL, Offline, or Failed when the status could
 * not be determined.
 */
sealed interface TwitchResolution {
    /** Confirmed live, with the playback URL and optional stream metadata. */
    data class Live(
        val playbackUrl: String,
        val viewerCount: Int? = null,
        val startEpochMs: Long? = null,
    ) : TwitchResolution

    /**
     * Twitch answered "not live"; distinct from a failure to determine the status.
     */
    data object Offline : TwitchResolution

    /** We could not determine status; [reason] describes why. */
    data class Failed(val reason: String) : TwitchResolution
}
