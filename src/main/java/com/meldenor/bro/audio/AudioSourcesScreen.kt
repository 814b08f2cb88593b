/*
 * Shows the stored audio sources from the view model's sources flow, with a form below them for
 * adding one. The switch and delete taps in each row go to the view model by source id, and the
 * list redraws when the flow emits. Pressing the button passes the local name and URL drafts to
 * the view model's add. A true result clears both drafts, and a false result flags the URL field.
 * The button stays disabled while the URL is blank or the list has reached maxSources.
 */
package com.meldenor.bro.audio

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.meldenor.bro.settings.SettingsBackBar
import com.meldenor.stream.core.websource.WebSource

/**
 * Lists the audio web sources (alert or audio pages played in the background) and lets the user
 * add, enable, disable and remove them.
 */
@Composable
fun AudioSourcesScreen(
    onBack: () -> Unit,
    modifier: Modifier = Modifier,
    vm: AudioSourcesViewModel = viewModel(),
) {
    // Collected only while the lifecycle is at least STARTED; each emission recomposes the rows,
    // the count and the limit check.
    val sources by vm.sources.collectAsStateWithLifecycle()
    // Plain remember keeps the drafts only while this screen stays composed, so leaving the screen
    // or recreating the activity clears them.
    var name by remember { mutableStateOf("") }
    var url by remember { mutableStateOf("") }
    // Set by a false result from add and cleared only by editing the URL, so changing just the
    // name leaves the error showing.
    var refused by remember { mutableStateOf(false) }
    // Uses >=, so a list already past the cap also counts as full. With a cap of 5, the fifth
    // source disables the button and swaps its label.
    val full = sources.size >= vm.maxSources

    Column(
        modifier = modifier
            .fillMaxSize()
            .safeDrawingPadding()
            .verticalScroll(rememberScrollState())
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        SettingsBackBar("Audio sources", onBack)

        Text(
            "Alert or audio pages keep playing in the background, also while the app is " +
                "hidden. \"Alerts muted\" silences them all. (${sources.size} / ${vm.maxSources})",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodyMedium,
        )

        // The callbacks for each row capture that row's source id, so a tap acts on the id drawn
        // in that row.
        for (source in sources) {
            SourceRow(
                source = source,
                onEnabledChange = { vm.setEnabled(source.id, it) },
                onRemove = { vm.remove(source.id) },
            )
        }

        HorizontalDivider()

        OutlinedTextField(
            value = name,
            onValueChange = { name = it },
            label = { Text("Name") },
            singleLine = true,
            modifier = Modifier.fillMaxWidth(),
        )
        // Any edit to the URL clears the refused flag, which drops the error outline and message
        // until add next returns false.
        OutlinedTextField(
            value = url,
            onValueChange = {
                url = it
                refused = false
            },
            label = { Text("https:// URL") },
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Uri),
            singleLine = true,
            isError = refused,
            modifier = Modifier.fillMaxWidth(),
        )
        if (refused) {
            Text(
                "Only https URLs can be added.",
                color = MaterialTheme.colorScheme.error,
                style = MaterialTheme.typography.bodyMedium,
            )
        }
        // On success both drafts are cleared. On refusal they are kept, so the URL can be
        // corrected in place.
        Button(
            onClick = {
                if (vm.add(url, name)) {
                    name = ""
                    url = ""
                } else {
                    refused = true
                }
            },
            enabled = url.isNotBlank() && !full,
            modifier = Modifier.fillMaxWidth(),
        ) {
            Text(if (full) "Limit of ${vm.maxSources} sources reached" else "Add source")
        }
    }
}

/**
 * One source per row. The weighted text column takes the width left after the switch and delete
 * button, which keeps those two at the end of the row.
 */
@Composable
private fun SourceRow(source: WebSource, onEnabledChange: (Boolean) -> Unit, onRemove: () -> Unit) {
    Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Column(modifier = Modifier.weight(1f)) {
            Text(source.name.ifBlank { source.url }, style = MaterialTheme.typography.titleMedium)
            Text(
                source.url,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
        // The switch holds no local state and shows source.enabled, so a toggle appears only after
        // the flow emits the changed source.
        Switch(checked = source.enabled, onCheckedChange = onEnabledChange)
        IconButton(onClick = onRemove) { Icon(Icons.Default.Delete, contentDescription = "Remove") }
    }
}
