package com.meldenor.bro.settings

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Shared composable lambdas used by the update settings section.
 */
@Suppress("ktlint:standard:function-naming")
object ComposableSingletonsUpdateSettings {
    val checkForUpdatesButtonLabel: @Composable() (RowScope.() -> Unit) = { Text("Check for updates") }
    /**
     * downloadPageLinkLabel, openDownloadPageLabel and dialogDownloadButtonLabel all read "Open
     * download page"; each is its own value, so rewording one leaves the others unchanged.
     */
    val downloadPageLinkLabel: @Composable() (RowScope.() -> Unit) = { Text("Open download page") }
    val openDownloadPageLabel: @Composable() (RowScope.() -> Unit) = { Text(text = "Open download page") }
    val whatsNewInThisVersionLabel: @Composable() (RowScope.() -> Unit) = { Text(text = "What's new in this version") }
    val changelogLinkLabel: @Composable() (RowScope.() -> Unit) = { Text(text = "See full changelog online") }
    val dialogDownloadButtonLabel: @Composable() (RowScope.() -> Unit) = { Text(text = "Open download page") }
    val laterButtonLabel: @Composable() (RowScope.() -> Unit) = { Text(text = "Later") }
    /**
     * No receiver, unlike the RowScope button labels above, so it fits a plain composable slot.
     */
    val updateAvailableDialogTitle: @Composable() (() -> Unit) = { Text(text = "Update available") }
}
