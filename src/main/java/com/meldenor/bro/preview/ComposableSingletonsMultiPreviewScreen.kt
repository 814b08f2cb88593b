package com.meldenor.bro.preview

import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.Icon
import androidx.compose.material3.VerticalDivider
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

import com.meldenor.bro.chat.ChatPanel

// Shared composable lambda singletons for MultiPreviewScreen.kt
//   - settingsIcon: settings icon
//   - chatPanel: chat panel body [ChatPanel] with the given modifier
//   - fullHeightDivider: full-height vertical divider
object ComposableSingletonsMultiPreviewScreen {

    /**
     * Held in object vals, so each lambda is built once and the same instance is shared by every
     * caller.
     */
    internal val settingsIcon: @Composable () -> Unit = {
        Icon(Icons.Filled.Settings, contentDescription = "Settings")
    }

    /**
     * Takes the modifier as a parameter, so callers size the chat panel while still sharing this
     * one lambda.
     */
    internal val chatPanel: @Composable (Modifier) -> Unit = { chatModifier ->
        ChatPanel(chatModifier)
    }

    internal val fullHeightDivider: @Composable () -> Unit = {
        VerticalDivider(Modifier.fillMaxHeight())
    }
}
