package com.meldenor.bro.preview

/**
 * Passes the touched string unchanged to reresolve, exactly like MultiPreviewReresolveSecond.
 */
class MultiPreviewReresolveFirst(private val viewModel: MultiPreviewViewModel) : (String) -> Unit {
    override fun invoke(touched: String) {
        viewModel.reresolve(touched)
    }
}
