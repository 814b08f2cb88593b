/*
 * Renders one row of the channel list from an index into an untyped item list, and flags YouTube
 * entries when no API key is set.
 */
package com.meldenor.bro.settings

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import com.meldenor.bro.preview.MonitoredPlatform
import com.meldenor.bro.preview.MonitoredStream
import com.meldenor.bro.preview.MultiPreviewViewModel

class ChannelItemContent(
    private val items: List<Any?>,
    private val viewModel: MultiPreviewViewModel,
    private val youtubeApiKey: State<String>,
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int
    ) {
        // Any item that is not a MonitoredStream makes this cast throw.
        val stream: MonitoredStream = items[index] as MonitoredStream
        // YouTube channels need an API key; hint when none is set.
        val showApiKeyHint: Boolean =
            stream.platform === MonitoredPlatform.YOUTUBE && youtubeApiKey.value.isBlank()
        // Keyed on the view model and the stream, so the same removal callback is reused across
        // recompositions until either one changes.
        val onRemove: RemoveStreamAction = remember(viewModel, stream) { RemoveStreamAction(viewModel = viewModel, stream = stream) }
        ChannelRow(stream = stream, showApiKeyHint = showApiKeyHint, onRemove = onRemove)
    }
}
