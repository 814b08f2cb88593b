/*
 * Zero-argument callback that asks the view model to remove one monitored stream by its id.
 */
package com.meldenor.bro.settings

import com.meldenor.bro.preview.MonitoredStream
import com.meldenor.bro.preview.MultiPreviewViewModel

internal class RemoveStreamAction(
    private val viewModel: MultiPreviewViewModel,
    private val stream: MonitoredStream,
) : () -> Unit {
    override fun invoke() {
        viewModel.removeStream(stream.id)
    }
}
