package com.meldenor.bro.preview

/**
 * Passes the stream id unchanged to reresolve, exactly like MultiPreviewPortraitReresolve.
 */
class MultiPreviewLandscapeReresolve(private val viewModel: MultiPreviewViewModel) : (String) -> Unit {
    override fun invoke(id: String) {
        viewModel.reresolve(id)
    }
}
