package com.meldenor.bro.preview

/**
 * Behaves the same as MultiPreviewLandscapeReresolve; the stream id is forwarded unchanged.
 */
class MultiPreviewPortraitReresolve(private val viewModel: MultiPreviewViewModel) : (String) -> Unit {
    override fun invoke(id: String) {
        viewModel.reresolve(id)
    }
}
