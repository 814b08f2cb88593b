/*
 * A no-op dispose result for effects with nothing to undo.
 */
package com.meldenor.bro.preview

import androidx.compose.runtime.DisposableEffectResult

class PreviewTileEmptyDisposable : DisposableEffectResult {
    override fun dispose() {}
}
