package com.meldenor.bro.preview

/**
 * Behaves the same as MultiPreviewReresolveFirst; the touched string is forwarded unchanged.
 */
class MultiPreviewReresolveSecond(private val viewModel: MultiPreviewViewModel) : (String) -> Unit {
    override fun invoke(touched: String) {
        viewModel.reresolve(touched)
    }
}
