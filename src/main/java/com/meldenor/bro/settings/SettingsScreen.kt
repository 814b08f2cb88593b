/*
 * Builds the settings hub as one lazy list: links to the channels, audio, import, updates and
 * about screens, followed by the monitor, chat and read-aloud preference groups. Each preference
 * is collected from BroPrefsViewModel as lifecycle-aware state at the top. Each row hands its
 * change to a view-model setter, so what a toggle shows comes from the collected flow and not from
 * local state. The read-aloud group passes a set of callbacks and a voice picker to TtsOptions.
 * SettingsBackBar also heads the licenses and updates screens.
 */
package com.meldenor.bro.settings

import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.FilterChip
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.meldenor.bro.BroPrefsViewModel
import com.meldenor.bro.chat.rememberTtsVoicePicker
import com.meldenor.bro.preview.TtsOptions
import com.meldenor.stream.core.chat.ChatTextSize

/**
 * The settings hub: links to the sub-screens, then every monitor, chat and read-aloud
 * preference.
 */
@Composable
fun SettingsScreen(
    onBack: () -> Unit,
    onChannels: () -> Unit,
    onAudio: () -> Unit,
    onImport: () -> Unit,
    onUpdates: () -> Unit,
    onAbout: () -> Unit,
    prefsViewModel: BroPrefsViewModel = viewModel(),
) {
    // collectAsStateWithLifecycle stops collecting while the screen's lifecycle is below STARTED
    // and resumes with the latest value; each new value recomposes the rows that read it.
    val videosEnabled by prefsViewModel.videosEnabled.collectAsStateWithLifecycle()
    val alertsMuted by prefsViewModel.alertsMuted.collectAsStateWithLifecycle()
    val showBatteryStats by prefsViewModel.showBatteryStats.collectAsStateWithLifecycle()
    val backgroundChatEnabled by prefsViewModel.backgroundChatEnabled.collectAsStateWithLifecycle()
    val chatTextSize by prefsViewModel.chatTextSize.collectAsStateWithLifecycle()
    val chatTimestamps by prefsViewModel.chatTimestamps.collectAsStateWithLifecycle()
    val chatCascadeAnimation by prefsViewModel.chatCascadeAnimation.collectAsStateWithLifecycle()
    val chatShowBadges by prefsViewModel.chatShowBadges.collectAsStateWithLifecycle()
    val chatEmoteImages by prefsViewModel.chatEmoteImages.collectAsStateWithLifecycle()
    val chatThirdPartyEmotes by prefsViewModel.chatThirdPartyEmotes.collectAsStateWithLifecycle()
    val chatHideEmotes by prefsViewModel.chatHideEmotes.collectAsStateWithLifecycle()
    val chatHideBots by prefsViewModel.chatHideBots.collectAsStateWithLifecycle()
    val chatHideCommands by prefsViewModel.chatHideCommands.collectAsStateWithLifecycle()
    val chatHideEmojis by prefsViewModel.chatHideEmojis.collectAsStateWithLifecycle()
    // Created once here and handed both to TtsOptions and to PreviewTtsVoiceAction, so choosing
    // and previewing a voice work on the same picker instance.
    val voicePicker = rememberTtsVoicePicker()

    // contentPadding insets the items but lets them scroll through the 16dp border; spacedBy puts
    // 12dp between every item, headings included.
    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        item { SettingsBackBar("Settings", onBack) }
        // Each link only calls its navigation callback; showing the target screen is left to the
        // caller.
        item { SettingsLink("Channels", "The streams on the monitor and the YouTube API key", onChannels) }
        item { SettingsLink("Audio sources", "Web pages that play alerts or audio", onAudio) }
        item { SettingsLink("Import from Stream", "Channels, keys and chat settings from a Stream backup", onImport) }
        item { SettingsLink("Updates", "Check for a newer build", onUpdates) }
        item { SettingsLink("About", "Version and open-source licenses", onAbout) }
        item(content = ComposableSingletonsSettingsScreen.dividerAfterLinks)
        item { SectionLabel("Monitor") }
        item {
            // ToggleRow shows only the checked value passed in and reports the flipped value to
            // this setter, so the switch moves once videosEnabled re-emits. A setter that doesn't
            // update that flow leaves the switch where it was.
            ToggleRow("Show video", "Play the streams in their tiles", videosEnabled) { prefsViewModel.setVideosEnabled(it) }
        }
        item {
            ToggleRow("Mute alerts", "Silence the audio sources", alertsMuted) { prefsViewModel.setAlertsMuted(it) }
        }
        item {
            // From here on, rows pass named (Boolean) -> Unit objects bound to the view model
            // instead of lambdas; ToggleRow calls either kind with the new value.
            ToggleRow("Battery stats", "Show the battery level on the monitor", showBatteryStats, SetShowBatteryStatsToggle(prefsViewModel))
        }
        item {
            ToggleRow(
                "Background chat",
                "Keep chat connected while the app is in the background",
                backgroundChatEnabled,
                SetBackgroundChatEnabledToggle(prefsViewModel),
            )
        }
        item(content = ComposableSingletonsSettingsScreen.dividerAfterMonitor)
        item(content = ComposableSingletonsSettingsScreen.chatSectionLabel)
        // The chip matching the collected size is marked selected. A tap calls the setter with the
        // tapped size, and the mark moves when chatTextSize updates.
        item { ChatTextSizeRow(chatTextSize, ChatTextSizeSetter(prefsViewModel)) }
        item { ToggleRow("Timestamps", "Show the time of each message", chatTimestamps, ChatTimestampsSetter(prefsViewModel)) }
        item {
            ToggleRow("Cascade animation", "Slide new messages in", chatCascadeAnimation, ChatCascadeAnimationSetter(prefsViewModel))
        }
        item { ToggleRow("Badges", "Show badges next to sender names", chatShowBadges, ChatShowBadgesSetter(prefsViewModel)) }
        item { ToggleRow("Emote images", "Draw emotes as images", chatEmoteImages, SetChatEmoteImagesToggle(prefsViewModel)) }
        item {
            ToggleRow(
                "Third-party emotes",
                "7TV and BTTV emotes in Kick and Twitch chat",
                chatThirdPartyEmotes,
                SetChatThirdPartyEmotesToggle(prefsViewModel),
            )
        }
        item { ToggleRow("Hide emotes", "Leave emote-only messages out", chatHideEmotes, SetChatHideEmotesToggle(prefsViewModel)) }
        item { ToggleRow("Hide bots", "Leave messages from known bots out", chatHideBots, SetChatHideBotsToggle(prefsViewModel)) }
        item {
            ToggleRow("Hide commands", "Leave messages starting with ! out", chatHideCommands, SetChatHideCommandsToggle(prefsViewModel))
        }
        item { ToggleRow("Hide emojis", "Leave emoji-only messages out", chatHideEmojis, SetChatHideEmojisToggle(prefsViewModel)) }
        item(content = ComposableSingletonsSettingsScreen.dividerAfterChat)
        item { SectionLabel("Read aloud") }
        // Every read-aloud callback is an object bound to the same prefsViewModel, which
        // TtsOptions also receives directly.
        item {
            TtsOptions(
                prefsViewModel = prefsViewModel,
                voicePicker = voicePicker,
                onEnabledChange = SetChatTtsEnabledToggle(prefsViewModel),
                onSkipBotsChange = SetChatTtsSkipBotsToggle(prefsViewModel),
                onSkipEmotesChange = SetChatTtsSkipEmotesToggle(prefsViewModel),
                onSkipCommandsChange = SetChatTtsSkipCommandsToggle(prefsViewModel),
                onSkipEmojisChange = SetChatTtsSkipEmojisToggle(prefsViewModel),
                onAnnounceSenderChange = SetChatTtsAnnounceSenderToggle(prefsViewModel),
                onRandomVoiceChange = SetChatTtsRandomVoiceToggle(prefsViewModel),
                onVoiceSelected = SetChatTtsVoiceNameAction(prefsViewModel),
                onPreviewVoice = PreviewTtsVoiceAction(voicePicker),
            )
        }
    }
}

/** A small heading above a group of settings. */
@Composable
internal fun SectionLabel(text: String) {
    // Primary-colored titleSmall text, so group headings stand apart from the bodyLarge row
    // titles.
    Text(text, style = MaterialTheme.typography.titleSmall, color = MaterialTheme.colorScheme.primary)
}

/** The back arrow and title at the top of each settings screen, with optional actions at the end. */
@Composable
internal fun SettingsBackBar(
    title: String,
    onBack: () -> Unit,
    actions: @Composable RowScope.() -> Unit = {},
) {
    Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        IconButton(onClick = onBack, content = ComposableSingletonsSettingsScreen.backIcon)
        // weight(1f) gives the title all the width left by the icon and the actions, which pushes
        // any actions to the row's end.
        Text(title, style = MaterialTheme.typography.titleLarge, modifier = Modifier.weight(1f))
        // Runs in the RowScope, so callers can apply weight or alignment to their actions; the
        // default adds nothing.
        actions()
    }
}

@Composable
private fun SettingsLink(
    title: String,
    subtitle: String,
    onClick: () -> Unit,
) {
    // clickable comes before padding, so the 4dp vertical padding is part of the tap area.
    Column(modifier = Modifier.fillMaxWidth().clickable(onClick = onClick).padding(vertical = 4.dp)) {
        Text(title, style = MaterialTheme.typography.bodyLarge)
        Text(subtitle, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
    }
}

@Composable
private fun ChatTextSizeRow(
    selected: ChatTextSize,
    onSelect: (ChatTextSize) -> Unit,
) {
    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Text("Text size", style = MaterialTheme.typography.bodyLarge)
        // Scrolls sideways so every chip stays reachable when the sizes don't fit the width.
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), modifier = Modifier.horizontalScroll(rememberScrollState())) {
            // One chip for each ChatTextSize entry, in declaration order, labelled by its label
            // property; a new entry shows up here with no change to this row.
            ChatTextSize.entries.forEach { size ->
                FilterChip(selected = size == selected, onClick = { onSelect(size) }, label = { Text(size.label) })
            }
        }
    }
}
