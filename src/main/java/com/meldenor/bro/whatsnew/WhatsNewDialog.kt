/*
 * Shows the changelog text in an alert dialog with a "Don't show again" checkbox whose state lives
 * only in this composition. The OK button, a back press and an outside tap all call onDismiss with
 * the checkbox's current value. The dialog stays up until the caller stops composing it.
 */
package com.meldenor.bro.whatsnew

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

/**
 * Shows the recent changelog [content]. [onDismiss] gets the "Don't show again" choice, both from
 * the button and from a back press or outside tap.
 */
@Composable
fun WhatsNewDialog(content: String, onDismiss: (dontShowAgain: Boolean) -> Unit) {
    // Starts unchecked each time the dialog enters composition; nothing is saved unless the caller
    // stores what onDismiss reports.
    var dontShowAgain by remember { mutableStateOf(false) }
    AlertDialog(
        onDismissRequest = { onDismiss(dontShowAgain) },
        confirmButton = {
            TextButton(onClick = { onDismiss(dontShowAgain) }) { Text("OK") }
        },
        title = { Text("What's new") },
        text = {
            Column {
                // weight(1f, fill = false) lets long text shrink into the space left and scroll,
                // keeping the checkbox row visible, while short text keeps its own height.
                Text(
                    content,
                    style = MaterialTheme.typography.bodyMedium,
                    modifier = Modifier.weight(1f, fill = false).verticalScroll(rememberScrollState()),
                )
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Checkbox(checked = dontShowAgain, onCheckedChange = { dontShowAgain = it })
                    Text("Don't show again")
                }
            }
        },
    )
}
