/*
 * Renders one license row by casting the item at the index to OssLibrary and passing it to
 * LicenseRow.
 */
package com.meldenor.bro.settings

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

class LicenseItemContent(
    private val items: List<Any?>,
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int
    ) {
        val library: OssLibrary = items[index] as OssLibrary
        LicenseRow(library = library)
    }
}
