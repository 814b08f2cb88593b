package com.meldenor.bro.preview

import androidx.compose.ui.unit.Dp

/**
 * Sizing for a landscape preview tile: the full-cell height, a half slot's height and the
 * tile's total width.
 */
internal data class LandscapeTileMetrics(
    /** The effective full-cell height. */
    val fullHeight: Dp,
    /** A half slot's height. */
    val halfHeight: Dp,
    /** The preview tile width. */
    val totalWidth: Dp,
)
