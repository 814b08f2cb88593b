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
//   - lambda$2036614050: settings icon
//   - lambda$726517895: chat panel body [ChatPanel] with the given modifier
//   - lambda$694023463: full-height vertical divider
object `ComposableSingletons$MultiPreviewScreenKt` {

    /**
     * Held in object vals, so each lambda is built once and the same instance is shared by every
     * caller.
     */
    internal val `lambda$2036614050`: @Composable () -> Unit = {
        Icon(Icons.Filled.Settings, contentDescription = "Settings")
    }

    /**
     * Takes the modifier as a parameter, so callers size the chat panel while still sharing this
     * one lambda.
     */
    internal val `lambda$726517895`: @Composable (Modifier) -> Unit = { chatModifier ->
        ChatPanel(chatModifier)
    }

    internal val `lambda$694023463`: @Composable () -> Unit = {
        VerticalDivider(Modifier.fillMaxHeight())
    }
}
