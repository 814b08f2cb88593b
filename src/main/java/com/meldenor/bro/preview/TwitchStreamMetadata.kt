/*
 * Holds a stream's viewer count and start time in epoch milliseconds, either of which may be null.
 */
package com.meldenor.bro.preview

data class TwitchStreamMetadata(
    val viewerCount: Int?,
    val startEpochMs: Long?,
)
