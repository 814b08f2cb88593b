/*
 * Settings for the monitored streams and the YouTube API key. ChannelSettingsScreen lists the view
 * model's streams in a LazyColumn with an add button, and keeps a draft of the key. The draft is
 * written by Save, by an ON_STOP observer, and by a dispose handler, which all read it through
 * latestDraft. AddStreamDialog reads the view model's add state. It sends Rumble and channel adds
 * to submitAdd, adds custom URLs with an immediate call, and closes on an Added outcome. Closing
 * it also clears the add state.
 */
package com.meldenor.bro.settings

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilterChip
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.meldenor.bro.BroPrefsViewModel
import com.meldenor.bro.preview.AddOutcome
import com.meldenor.bro.preview.MonitoredPlatform
import com.meldenor.bro.preview.MonitoredStream
import com.meldenor.bro.preview.MonitoredStreams
import com.meldenor.bro.preview.MultiPreviewViewModel

/**
 * The monitored channels with their remove buttons, the add-stream dialog, and the YouTube
 * Data API key, which is saved when the screen is left or the app goes to the background.
 */
@Composable
fun ChannelSettingsScreen(
    onBack: () -> Unit,
    viewModel: MultiPreviewViewModel = viewModel(),
    prefsViewModel: BroPrefsViewModel = viewModel(),
) {
    // Drives the rows, the add button's enabled state and the row keys.
    val streams by viewModel.streams.collectAsStateWithLifecycle()
    // Kept as a State rather than a delegate, so the observer and dispose handler created once
    // below read the current stored key when they fire.
    val youtubeApiKey = prefsViewModel.youtubeApiKey.collectAsStateWithLifecycle()
    // Starts again from the stored key whenever that changes, e.g. once the store has loaded.
    var draft by rememberSaveable(youtubeApiKey.value) { mutableStateOf(youtubeApiKey.value) }
    // The observer and dispose handler are built once and would otherwise keep the draft from the
    // first composition; this state always holds the newest text.
    val latestDraft = rememberUpdatedState(draft)
    // Saveable, so an open dialog stays open across configuration changes.
    var addDialogOpen by rememberSaveable { mutableStateOf(false) }
    val lifecycleOwner = LocalLifecycleOwner.current
    // Writes the draft on ON_STOP only when it differs from the stored key, so an unchanged key is
    // not written again; ObserverRemover is given the owner and observer for its disposal.
    DisposableEffect(lifecycleOwner) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_STOP && latestDraft.value != youtubeApiKey.value) {
                prefsViewModel.setYoutubeApiKey(latestDraft.value)
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        ObserverRemover(lifecycleOwner, observer)
    }
    // Keyed on Unit, so the handler is built once and is disposed only when the screen leaves
    // composition.
    DisposableEffect(Unit) {
        ApiKeySaveOnDispose(latestDraft, youtubeApiKey, prefsViewModel)
    }

    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        item {
            SettingsBackBar("Channels", onBack) {
                // The add button is disabled whenever MonitoredStreams.canAdd returns false for
                // the current list.
                IconButton(
                    onClick = { addDialogOpen = true },
                    enabled = MonitoredStreams.canAdd(streams),
                    content = ComposableSingletonsSettingsScreen.addStreamIcon,
                )
            }
        }
        if (streams.isEmpty()) {
            item(content = ComposableSingletonsSettingsScreen.noChannelsMessage)
        } else {
            // Row content and keys are built from the current list. Each index maps to its
            // stream's id, so a row keeps its identity when streams before it are removed. Ids
            // must be unique, since LazyColumn rejects duplicate keys.
            val itemContent = ChannelItemContent(streams, viewModel, youtubeApiKey)
            items(
                count = streams.size,
                key = ChannelItemKey({ (it as MonitoredStream).id }, streams),
                contentType = ChannelItemContentType(ChannelItemNoContentType, streams),
            ) { index -> itemContent(this, index) }
        }
        item {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                OutlinedTextField(
                    value = draft,
                    onValueChange = { draft = it },
                    label = ComposableSingletonsSettingsScreen.youtubeApiKeyFieldLabel,
                    supportingText = ComposableSingletonsSettingsScreen.youtubeApiKeyHint,
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth(),
                )
                // Enabled only while the draft differs from the stored key.
                Button(
                    onClick = { prefsViewModel.setYoutubeApiKey(draft) },
                    enabled = draft != youtubeApiKey.value,
                    content = ComposableSingletonsSettingsScreen.saveButtonLabel,
                )
            }
        }
    }

    // Dismissing both closes the dialog and clears the view model's add state.
    if (addDialogOpen) {
        AddStreamDialog(
            viewModel = viewModel,
            onDismiss = {
                addDialogOpen = false
                viewModel.clearAddState()
            },
        )
    }
}

/** One monitored stream: its label, platform and channel, and a remove button. */
@Composable
internal fun ChannelRow(
    stream: MonitoredStream,
    showApiKeyHint: Boolean,
    onRemove: () -> Unit,
) {
    Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Column(modifier = Modifier.weight(1f)) {
            // Falls back to the channel name when the label is blank.
            Text(stream.label.ifBlank { stream.channel }, style = MaterialTheme.typography.bodyLarge)
            Text(
                when (stream.platform) {
                    MonitoredPlatform.KICK -> "Kick · ${stream.channel}"
                    MonitoredPlatform.TWITCH -> "Twitch · ${stream.channel}"
                    MonitoredPlatform.YOUTUBE -> "YouTube · @${stream.channel}"
                    MonitoredPlatform.RUMBLE -> "Rumble"
                    MonitoredPlatform.CUSTOM -> stream.url
                },
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            // Whether to show the hint is decided by the caller.
            if (showApiKeyHint) {
                Text(
                    "Chat needs a YouTube Data API key (below).",
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.primary,
                )
            }
        }
        IconButton(onClick = onRemove, content = ComposableSingletonsSettingsScreen.removeChannelIcon)
    }
}

/**
 * Adds a Kick, Twitch or YouTube channel by name, the Rumble entry by its API URL, or a custom
 * stream URL. Channel adds are resolved first; the dialog closes once one is added and shows
 * the reason when it is refused.
 */
@Composable
private fun AddStreamDialog(
    viewModel: MultiPreviewViewModel,
    onDismiss: () -> Unit,
) {
    val addState by viewModel.addState.collectAsStateWithLifecycle()
    // A MutableState rather than a delegate, so each ModeChip can read and set it and the add
    // lambda can read the mode when it runs.
    val modeState = rememberSaveable { mutableStateOf(AddMode.KICK) }
    var name by rememberSaveable { mutableStateOf("") }
    var url by rememberSaveable { mutableStateOf("") }
    var label by rememberSaveable { mutableStateOf("") }
    // Not saveable, so it resets when the dialog leaves composition; it is set only when
    // addCustomUrl refuses a URL.
    var customRefused by remember { mutableStateOf(false) }
    // While resolving, the spinner shows and the Add button is disabled.
    val resolving = addState == MultiPreviewViewModel.AddState.Resolving
    // Null unless the add state is a Result.
    val outcome = (addState as? MultiPreviewViewModel.AddState.Result)?.outcome
    // Keyed on the outcome, so each new Added result closes the dialog once.
    LaunchedEffect(outcome) {
        if (outcome == AddOutcome.Added) onDismiss()
    }
    // Only one message shows, in this order: an Error's own text, then the cap notice, then the
    // custom refusal. An AtCap result with customRefused also true shows the cap notice.
    val message =
        when {
            outcome is AddOutcome.Error -> outcome.message
            outcome == AddOutcome.AtCap -> "You can monitor up to ${MonitoredStreams.MAX} streams."
            customRefused -> "Enter an https:// URL that isn't on the list yet."
            else -> null
        }

    AlertDialog(
        onDismissRequest = onDismiss,
        title = ComposableSingletonsSettingsScreen.addStreamDialogTitle,
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Row(
                    modifier = Modifier.horizontalScroll(rememberScrollState()),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    ModeChip(modeState, AddMode.KICK, ComposableSingletonsSettingsScreen.kickChipLabel)
                    ModeChip(modeState, AddMode.TWITCH, ComposableSingletonsSettingsScreen.twitchChipLabel)
                    ModeChip(modeState, AddMode.YOUTUBE, ComposableSingletonsSettingsScreen.youtubeChipLabel)
                    ModeChip(modeState, AddMode.RUMBLE, ComposableSingletonsSettingsScreen.rumbleChipLabel)
                    ModeChip(modeState, AddMode.CUSTOM, ComposableSingletonsSettingsScreen.customUrlChipLabel)
                }
                // Custom asks for url and label, Rumble for its API URL, and the other modes for a
                // name. Custom and Rumble share the url field, so text typed in one mode stays
                // when switching to the other.
                when (modeState.value) {
                    AddMode.CUSTOM -> {
                        OutlinedTextField(
                            value = url,
                            onValueChange = { url = it },
                            label = ComposableSingletonsSettingsScreen.streamUrlFieldLabel,
                            singleLine = true,
                        )
                        OutlinedTextField(
                            value = label,
                            onValueChange = { label = it },
                            label = ComposableSingletonsSettingsScreen.streamLabelFieldLabel,
                            singleLine = true,
                        )
                    }
                    AddMode.RUMBLE ->
                        OutlinedTextField(
                            value = url,
                            onValueChange = { url = it },
                            label = ComposableSingletonsSettingsScreen.rumbleApiUrlFieldLabel,
                            supportingText = ComposableSingletonsSettingsScreen.rumbleApiUrlHint,
                            singleLine = true,
                        )
                    else ->
                        OutlinedTextField(
                            value = name,
                            onValueChange = { name = it },
                            label = { Text(if (modeState.value == AddMode.YOUTUBE) "Channel handle" else "Channel name") },
                            singleLine = true,
                        )
                }
                if (resolving) CircularProgressIndicator()
                if (message != null) {
                    Text(message, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodyMedium)
                }
            }
        },
        confirmButton = {
            TextButton(
                onClick = {
                    when (modeState.value) {
                        // Custom adds return at once: true closes the dialog, false sets
                        // customRefused so the message appears.
                        AddMode.CUSTOM -> if (viewModel.addCustomUrl(url, label)) onDismiss() else customRefused = true
                        // Rumble and channel adds go through submitAdd, and their result comes
                        // back as addState. The channel lambda is given the three adders, the name
                        // and modeState.
                        AddMode.RUMBLE -> viewModel.submitAdd(AddRumbleStreamLambda(viewModel::addRumble, url))
                        else ->
                            viewModel.submitAdd(
                                AddStreamSuspendLambda(
                                    viewModel::addKickChannel,
                                    name,
                                    viewModel::addTwitchChannel,
                                    viewModel::addYouTubeChannel,
                                    modeState,
                                ),
                            )
                    }
                },
                enabled = !resolving,
                content = ComposableSingletonsSettingsScreen.addButtonLabel,
            )
        },
        dismissButton = {
            TextButton(onClick = onDismiss, content = ComposableSingletonsSettingsScreen.cancelButtonLabel)
        },
    )
}

@Composable
private fun ModeChip(
    modeState: MutableState<AddMode>,
    mode: AddMode,
    label: @Composable () -> Unit,
) {
    // Selected when the shared mode equals this chip's mode; a click makes it the shared mode.
    FilterChip(selected = modeState.value == mode, onClick = { modeState.value = mode }, label = label)
}
