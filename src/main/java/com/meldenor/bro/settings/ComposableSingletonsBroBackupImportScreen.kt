/*
 * Holds the fixed composable lambdas for the backup import screen: button labels, a back-arrow
 * icon, and the password dialog's title and field label. Each lambda is stored once as a property
 * of an object, so every use shares the same instance. Lambdas typed with a RowScope receiver fit
 * button content slots. Lambdas with no receiver fit icon, title and label slots.
 */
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
    val chooseFileButtonLabel: @Composable() (RowScope.() -> Unit) = { Text("Choose Stream backup file") }
    /**
     * Same label as secondTryAgainButtonLabel but a separate value; rewording one leaves the other unchanged.
     */
    val tryAgainButtonLabel: @Composable() (RowScope.() -> Unit) = { Text("Try again") }
    val secondTryAgainButtonLabel: @Composable() (RowScope.() -> Unit) = { Text("Try again") }
    val continueWithFileButtonLabel: @Composable() (RowScope.() -> Unit) = { Text("Continue with the chosen file") }
    /**
     * The content description "Back" is the text accessibility services announce for this arrow.
     */
    val backIcon: @Composable() (() -> Unit) = {
        Icon(
            imageVector = Icons.AutoMirrored.Filled.ArrowBack,
            contentDescription = "Back",
        )
    }
    /**
     * This lambda has no receiver, unlike the button labels, so it fits a dialog title slot rather
     * than a button's row content.
     */
    val passwordDialogTitle: @Composable() (() -> Unit) = { Text(text = "Enter the backup password") }
    val passwordFieldLabel: @Composable() (() -> Unit) = { Text(text = "Password") }
    val importButtonLabel: @Composable() (RowScope.() -> Unit) = { Text(text = "Import") }
    val cancelButtonLabel: @Composable() (RowScope.() -> Unit) = { Text(text = "Cancel") }
}
