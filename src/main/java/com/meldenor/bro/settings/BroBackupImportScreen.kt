/*
 * Lets the user pick a backup file, enter its password and hand both to BroBackupImportViewModel,
 * which performs the import. The picked Uri is kept as pendingUri in the view model, while the
 * password dialog's open flag is local to this screen. Confirming the dialog calls vm.import with
 * the password characters and three callbacks on previewViewModel that add Kick, Twitch and Rumble
 * channels. The view model's state decides what appears under the file button: a spinner while
 * Working, and a message with a button to reopen the dialog after Success or Error. Success and
 * Error results are reported back through markResultSeen, and clearIfAlreadySeen runs once each
 * time the screen enters composition.
 */
package com.meldenor.bro.settings

import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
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
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.meldenor.bro.preview.MultiPreviewViewModel

/**
 * Import channel definitions + secrets + chat config + audio sources
 * from a Stream app backup file.
 */
@Composable
fun BroBackupImportScreen(
    onBack: () -> Unit,
    modifier: Modifier = Modifier,
    vm: BroBackupImportViewModel = viewModel(),
    previewViewModel: MultiPreviewViewModel = viewModel(),
) {
    // Both flows are collected with the lifecycle, so collection pauses while the screen is below
    // the started state.
    val state by vm.state.collectAsStateWithLifecycle()
    val pendingUri by vm.pendingUri.collectAsStateWithLifecycle()
    // Plain remember does not survive activity recreation, so this flag can reset to false while
    // pendingUri is still set in the view model.
    var passwordDialogOpen by remember { mutableStateOf(false) }

    // The Unit key makes this run once per entry into composition, not on every recomposition.
    LaunchedEffect(Unit) {
        vm.clearIfAlreadySeen()
    }

    // Keyed on state, this reruns after each state change but only acts on Success or Error; Idle
    // and Working are ignored.
    LaunchedEffect(state) {
        val terminal = state is BroBackupImportViewModel.State.Success ||
            state is BroBackupImportViewModel.State.Error
        if (terminal) {
            vm.markResultSeen()
        }
    }

    // OpenDocument returns null when the user backs out of the picker, and in that case nothing
    // changes.
    val picker = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.OpenDocument(),
    ) { uri: Uri? ->
        if (uri != null) {
            // The Uri is stored before the dialog opens so that onConfirm can read it from
            // pendingUri.
            vm.setPendingUri(uri)
            passwordDialogOpen = true
        }
    }

    Column(
        modifier = modifier
            .fillMaxSize()
            .safeDrawingPadding()
            .verticalScroll(rememberScrollState())
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        BackBar(onBack)

        Text(
            "Import your monitored channels, Rumble/YouTube keys, chat " +
                "display + read-aloud settings, and audio sources from a " +
                "Stream app backup file. Stream's streaming-only settings " +
                "(destination, encoder, camera) are skipped — Bro doesn't " +
                "use them.",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodyMedium,
        )

        HorizontalDivider()

        Button(
            onClick = {
                vm.clearResult()
                picker.launch(arrayOf("*/*"))
            },
            modifier = Modifier.fillMaxWidth(),
            enabled = state !is BroBackupImportViewModel.State.Working,
            content = ComposableSingletonsBroBackupImportScreen.chooseFileButtonLabel,
        )

        // The state is captured in s so the Success and Error branches can smart-cast and read
        // message.
        when (val s = state) {
            is BroBackupImportViewModel.State.Working -> {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    CircularProgressIndicator()
                    Text("Importing…", style = MaterialTheme.typography.bodyMedium)
                }
            }
            BroBackupImportViewModel.State.Idle -> {
                // This case occurs when a Uri is still pending but the local dialog flag has been
                // lost, for example after recreation. The button reopens the dialog for that same
                // file.
                if (pendingUri != null) {
                    TextButton(
                        onClick = { passwordDialogOpen = true },
                        content = ComposableSingletonsBroBackupImportScreen.continueWithFileButtonLabel,
                    )
                }
            }
            is BroBackupImportViewModel.State.Success -> {
                Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    Text(
                        s.message,
                        color = MaterialTheme.colorScheme.primary,
                        style = MaterialTheme.typography.bodyMedium,
                    )
                    // Confirming the dialog does not clear pendingUri, so after an import this
                    // reopens the password dialog for the stored Uri.
                    if (pendingUri != null) {
                        TextButton(onClick = { passwordDialogOpen = true }) {
                            Text("Import another file")
                        }
                    }
                }
            }
            is BroBackupImportViewModel.State.Error -> {
                Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    Text(
                        s.message,
                        color = MaterialTheme.colorScheme.error,
                        style = MaterialTheme.typography.bodyMedium,
                    )
                    // The failed file's Uri is still pending here, so the user can retry with
                    // another password without picking the file again.
                    if (pendingUri != null) {
                        TextButton(onClick = { passwordDialogOpen = true }) {
                            Text("Try again with new password")
                        }
                    }
                }
            }
        }

        // Dismissing the dialog clears the pending Uri, which hides the continue and retry
        // buttons. Confirming only closes the dialog. If pendingUri is null at confirm time, no
        // import is started.
        if (passwordDialogOpen) {
            BroBackupPasswordDialog(
                onDismiss = {
                    passwordDialogOpen = false
                    vm.setPendingUri(null)
                },
                onConfirm = { password ->
                    passwordDialogOpen = false
                    pendingUri?.let { uri ->
                        vm.import(
                            uri = uri,
                            password = password,
                            addKick = previewViewModel::importKickChannel,
                            addTwitch = previewViewModel::importTwitchChannel,
                            addRumble = previewViewModel::updateOrAddRumble,
                        )
                    }
                },
            )
        }
    }
}

@Composable
private fun BackBar(onBack: () -> Unit) {
    Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        IconButton(onClick = onBack, content = ComposableSingletonsBroBackupImportScreen.backIcon)
        // weight(1f) makes the title take the width left over after the icon button.
        Text("Import from Stream", style = MaterialTheme.typography.titleLarge, modifier = Modifier.weight(1f))
    }
}

/**
 * Collects a password in a masked single-line field and passes it out as a CharArray.
 */
@Composable
private fun BroBackupPasswordDialog(
    onDismiss: () -> Unit,
    onConfirm: (CharArray) -> Unit,
) {
    // The password is held in remembered String state only while the dialog is shown.
    var password by remember { mutableStateOf("") }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = ComposableSingletonsBroBackupImportScreen.passwordDialogTitle,
        text = {
            OutlinedTextField(
                value = password,
                onValueChange = { password = it },
                label = ComposableSingletonsBroBackupImportScreen.passwordFieldLabel,
                visualTransformation = PasswordVisualTransformation(),
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
                singleLine = true,
                modifier = Modifier.fillMaxWidth(),
            )
        },
        confirmButton = {
            TextButton(
                enabled = password.isNotEmpty(),
                onClick = {
                    val chars = password.toCharArray()
                    password = ""
                    onConfirm(chars)
                },
                content = ComposableSingletonsBroBackupImportScreen.importButtonLabel,
            )
        },
        dismissButton = {
            TextButton(onClick = onDismiss, content = ComposableSingletonsBroBackupImportScreen.cancelButtonLabel)
        },
    )
}
