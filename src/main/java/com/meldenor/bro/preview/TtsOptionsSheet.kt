/*
 * Shows the chat text-to-speech settings. TtsOptionsSheet wraps TtsOptions in a scrollable modal
 * bottom sheet. It builds every callback from an object that takes the prefs view model, plus one
 * preview action that takes the voice picker. TtsOptions reads every option from the view model's
 * flows, so a row changes only after its callback writes the value and the flow emits it. The
 * voice menu lists names from the picker; picking one stores the name and then plays a sample of
 * it.
 */
package com.meldenor.bro.preview

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.meldenor.bro.BroPrefsViewModel
import com.meldenor.bro.chat.TtsVoicePicker
import com.meldenor.bro.chat.rememberTtsVoicePicker
import com.meldenor.bro.settings.ToggleRow

/** The read-aloud options in a bottom sheet over the monitor. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun TtsOptionsSheet(
    prefsViewModel: BroPrefsViewModel,
    onDismiss: () -> Unit,
) {
    // Remembered once and shared by the voice list in TtsOptions and the preview action, so both
    // work through the same picker.
    val voicePicker = rememberTtsVoicePicker()
    ModalBottomSheet(onDismissRequest = onDismiss) {
        Column(
            modifier = Modifier.verticalScroll(rememberScrollState()).padding(16.dp),
        ) {
            // Each callback is its own object built from the view model or the picker; TtsOptions
            // only calls them and never writes preferences itself.
            TtsOptions(
                prefsViewModel = prefsViewModel,
                voicePicker = voicePicker,
                onEnabledChange = TtsEnabledToggle(prefsViewModel),
                onSkipBotsChange = TtsSkipBotsToggle(prefsViewModel),
                onSkipEmotesChange = TtsSkipEmotesToggle(prefsViewModel),
                onSkipCommandsChange = TtsSkipCommandsToggle(prefsViewModel),
                onSkipEmojisChange = TtsSkipEmojisToggle(prefsViewModel),
                onAnnounceSenderChange = TtsAnnounceSenderToggle(prefsViewModel),
                onRandomVoiceChange = TtsRandomVoiceToggle(prefsViewModel),
                onVoiceSelected = TtsVoiceNameSetter(prefsViewModel),
                onPreviewVoice = TtsVoicePreviewAction(voicePicker),
            )
        }
    }
}

/**
 * Chat text-to-speech: on/off, what to leave out, sender names and the voice. Choosing a voice
 * also plays a short sample of it.
 */
@Composable
internal fun TtsOptions(
    prefsViewModel: BroPrefsViewModel,
    voicePicker: TtsVoicePicker,
    onEnabledChange: (Boolean) -> Unit,
    onSkipBotsChange: (Boolean) -> Unit,
    onSkipEmotesChange: (Boolean) -> Unit,
    onSkipCommandsChange: (Boolean) -> Unit,
    onSkipEmojisChange: (Boolean) -> Unit,
    onAnnounceSenderChange: (Boolean) -> Unit,
    onRandomVoiceChange: (Boolean) -> Unit,
    onVoiceSelected: (String) -> Unit,
    onPreviewVoice: (String) -> Unit,
) {
    // Every option is collected with the lifecycle, so collection pauses while the sheet is below
    // STARTED. The toggles show stored values and keep no local copy.
    val enabled by prefsViewModel.chatTtsEnabled.collectAsStateWithLifecycle()
    val skipBots by prefsViewModel.chatTtsSkipBots.collectAsStateWithLifecycle()
    val skipEmotes by prefsViewModel.chatTtsSkipEmotes.collectAsStateWithLifecycle()
    val skipCommands by prefsViewModel.chatTtsSkipCommands.collectAsStateWithLifecycle()
    val skipEmojis by prefsViewModel.chatTtsSkipEmojis.collectAsStateWithLifecycle()
    val announceSender by prefsViewModel.chatTtsAnnounceSender.collectAsStateWithLifecycle()
    val randomVoice by prefsViewModel.chatTtsRandomVoice.collectAsStateWithLifecycle()
    val voiceName by prefsViewModel.chatTtsVoiceName.collectAsStateWithLifecycle()
    // Empty until the picker's engine has listed the installed voices.
    val voices by produceState(emptyList<String>(), voicePicker) { value = voicePicker.listVoiceNames() }
    // Local and not saveable; the menu closes whenever this composable leaves composition.
    var voiceMenuOpen by remember { mutableStateOf(false) }

    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
        ToggleRow("Read chat aloud", "Speak new chat messages", enabled, onEnabledChange)
        ToggleRow("Skip bots", "Don't read messages from known bots", skipBots, onSkipBotsChange)
        ToggleRow("Skip emotes", "Leave emotes out of what is read", skipEmotes, onSkipEmotesChange)
        ToggleRow("Skip commands", "Don't read messages starting with !", skipCommands, onSkipCommandsChange)
        ToggleRow("Skip emojis", "Leave emojis out of what is read", skipEmojis, onSkipEmojisChange)
        ToggleRow("Say who's talking", "Read the sender's name first", announceSender, onAnnounceSenderChange)
        ToggleRow("Random voices", "Give each sender a voice of their own", randomVoice, onRandomVoiceChange)
        Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Text("Voice", style = MaterialTheme.typography.bodyLarge, modifier = Modifier.weight(1f))
            Box {
                // Disabled while random voices is on, and while no voice names have been listed
                // yet.
                TextButton(onClick = { voiceMenuOpen = true }, enabled = !randomVoice && voices.isNotEmpty()) {
                    // A blank stored name is shown as "System default".
                    Text(voiceName.ifBlank { "System default" })
                }
                // Placed in the same Box as the button, so the menu opens anchored to it.
                DropdownMenu(expanded = voiceMenuOpen, onDismissRequest = { voiceMenuOpen = false }) {
                    // Each item closes the menu, stores the chosen name and then plays a sample of
                    // it, in that order.
                    voices.forEach { name ->
                        DropdownMenuItem(
                            text = { Text(name) },
                            onClick = {
                                voiceMenuOpen = false
                                onVoiceSelected(name)
                                onPreviewVoice(name)
                            },
                        )
                    }
                }
            }
        }
    }
}
