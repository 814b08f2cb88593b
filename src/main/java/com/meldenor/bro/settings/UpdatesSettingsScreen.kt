/*
 * A two-item lazy list: the shared settings back bar, then the update section item.
 */
package com.meldenor.bro.settings

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/** The "Updates" settings screen: a back bar above [UpdateSection]. */
@Composable
fun UpdatesSettingsScreen(onBack: () -> Unit) {
    // This uses a padding modifier, not contentPadding, so content is clipped at the 16dp inset
    // instead of scrolling through it.
    LazyColumn(modifier = Modifier.fillMaxSize().padding(16.dp)) {
        item { SettingsBackBar("Updates", onBack) }
        item(content = ComposableSingletonsSettingsScreen.updateSectionItem)
    }
}
