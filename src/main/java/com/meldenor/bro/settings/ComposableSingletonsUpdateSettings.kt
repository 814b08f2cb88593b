package com.meldenor.bro.settings

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Shared composable lambdas used by the update settings section.
 */
@Suppress("ktlint:standard:function-naming")
object ComposableSingletonsUpdateSettings {
    val `lambda-1`: @Composable() (RowScope.() -> Unit) = { Text("Check for updates") }
    /**
     * lambda-2, lambda-3 and lambda-6 all read "Open download page"; each is its own value, so
     * rewording one leaves the others unchanged.
     */
    val `lambda-2`: @Composable() (RowScope.() -> Unit) = { Text("Open download page") }
    val `lambda-3`: @Composable() (RowScope.() -> Unit) = { Text(text = "Open download page") }
    val `lambda-4`: @Composable() (RowScope.() -> Unit) = { Text(text = "What's new in this version") }
    val `lambda-5`: @Composable() (RowScope.() -> Unit) = { Text(text = "See full changelog online") }
    val `lambda-6`: @Composable() (RowScope.() -> Unit) = { Text(text = "Open download page") }
    val `lambda-7`: @Composable() (RowScope.() -> Unit) = { Text(text = "Later") }
    /**
     * No receiver, unlike the RowScope button labels above, so it fits a plain composable slot.
     */
    val `lambda-8`: @Composable() (() -> Unit) = { Text(text = "Update available") }
}
