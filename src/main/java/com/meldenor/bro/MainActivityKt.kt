package com.meldenor.bro

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable

@Composable
internal fun BroApp() {
    // Always the dark Material scheme, whatever the system theme.
    MaterialTheme(colorScheme = darkColorScheme()) {
        BroRoot()
    }
}

/** The full-screen Surface that holds the screen navigator. */
@Composable
internal fun BroRoot() {
    ComposableSingletonsMainActivity.rootSurface()
}
