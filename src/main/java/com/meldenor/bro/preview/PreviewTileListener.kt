package com.meldenor.bro.preview

import androidx.compose.runtime.MutableState
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player

/**
 * Marks the tile failed on a playback error and, unless the stream is a
 * custom URL, asks for the stream to be resolved again.
 */
class PreviewTileListener(
    private val stream: MonitoredStream,
    private val onReresolve: () -> Unit,
    private val failedState: MutableState<Boolean>,
) : Player.Listener {
    /**
     * Custom URL streams are never re-resolved, so their tile is only marked failed.
     */
    override fun onPlayerError(error: PlaybackException) {
        failedState.value = true
        if (stream.platform != MonitoredPlatform.CUSTOM) {
            onReresolve()
        }
    }
}
