package com.meldenor.bro.settings

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Shared composable lambdas used by the backup import screen.
 */
@Suppress("ktlint:standard:function-naming")
object ComposableSingletonsBroBackupImportScreen {
    /**
     * Each value is built once when the object is first used, so callers get the same lambda
     * instance on every recomposition; none captures state.
     */
    val `lambda-1`: @Composable() (RowScope.() -> Unit) = { Text("Choose Stream backup file") }
    /**
     * Same label as lambda-3 but a separate value; rewording one leaves the other unchanged.
     */
    val `lambda-2`: @Composable() (RowScope.() -> Unit) = { Text("Try again") }
    val `lambda-3`: @Composable() (RowScope.() -> Unit) = { Text("Try again") }
    val `lambda-4`: @Composable() (RowScope.() -> Unit) = { Text("Continue with the chosen file") }
    val `lambda-5`: @Composable() (() -> Unit) = {
        Icon(
            imageVector = Icons.AutoMirrored.Filled.ArrowBack,
            contentDescription = "Back",
        )
    }
    val `lambda-6`: @Composable() (() -> Unit) = { Text(text = "Enter the backup password") }
    val `lambda-7`: @Composable() (() -> Unit) = { Text(text = "Password") }
    val `lambda-8`: @Composable() (RowScope.() -> Unit) = { Text(text = "Import") }
    val `lambda-9`: @Composable() (RowScope.() -> Unit) = { Text(text = "Cancel") }
}
