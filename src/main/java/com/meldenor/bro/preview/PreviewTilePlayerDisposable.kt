/*
 * Tears down a tile's player when its effect leaves composition, and nulls the states that expose
 * the player and its meter processor.
 */
package com.meldenor.bro.preview

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import androidx.media3.exoplayer.ExoPlayer

class PreviewTilePlayerDisposable(
    private val exo: ExoPlayer,
    private val listener: PreviewTileListener,
    private val playerState: MutableState<ExoPlayer?>,
    private val meterProcessorState: MutableState<TileLevelAudioProcessor?>,
) : DisposableEffectResult {
    override fun dispose() {
        exo.removeListener(listener)
        exo.release()
        // Nulling these keeps readers off the released player.
        playerState.value = null
        meterProcessorState.value = null
    }
}
