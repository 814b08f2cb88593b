/*
 * Builds ExoPlayer renderers whose audio sink feeds decoded audio through the tile's level
 * processor, so the meter samples what actually plays.
 */
package com.meldenor.bro.preview

import android.content.Context
import androidx.media3.exoplayer.DefaultRenderersFactory
import androidx.media3.exoplayer.audio.AudioSink
import androidx.media3.exoplayer.audio.DefaultAudioSink

/**
 * Inserts the level meter into the audio sink's processor chain.
 */
class PreviewTileRenderersFactory(
    context: Context,
    private val levelProcessor: TileLevelAudioProcessor,
) : DefaultRenderersFactory(context) {
    /**
     * Replaces the default sink with one whose processor array holds only levelProcessor; the
     * float-output and playback-params flags pass through unchanged.
     */
    override fun buildAudioSink(context: Context, enableFloatOutput: Boolean, enableAudioTrackPlaybackParams: Boolean): AudioSink =
        DefaultAudioSink.Builder(context)
            .setAudioProcessors(arrayOf(levelProcessor))
            .setEnableFloatOutput(enableFloatOutput)
            .setEnableAudioTrackPlaybackParams(enableAudioTrackPlaybackParams)
            .build()
}
