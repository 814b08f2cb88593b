/*
 * Holds the fixed composable lambdas for the settings screen. They cover the empty channel list
 * message, section dividers and labels, the API key field and hints, and the add-stream dialog
 * with its platform chips and fields. The receiver type marks where each lambda fits: RowScope for
 * button content, LazyItemScope for items in a lazy list, and no receiver for icons, titles and
 * field labels. The lambdas call SectionLabel and UpdateSection, so those composables must exist
 * in this package.
 */
package com.meldenor.bro.settings

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Shared composable lambdas used by the settings screen.
 */
@Suppress("ktlint:standard:function-naming")
object ComposableSingletonsSettingsScreen {
    val addStreamIcon: @Composable() (() -> Unit) = { Icon(imageVector = Icons.Filled.Add, contentDescription = "Add a stream to monitor") }
    /**
     * The LazyItemScope receiver limits this message to lazy list item content. Its color and
     * style come from MaterialTheme, so the message follows the active theme.
     */
    val noChannelsMessage: @Composable() (LazyItemScope.() -> Unit) = {
        Text(text = "No channels yet. Add a Kick, Twitch, or YouTube channel by name, or a custom stream URL.", modifier = Modifier.padding(vertical = 8.dp), color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodyMedium)
    }
    val youtubeApiKeyFieldLabel: @Composable() (() -> Unit) = { Text(text = "YouTube Data API key (for chat)") }
    /**
     * The hint is static text only. It displays the console address but does not make it
     * clickable.
     */
    val youtubeApiKeyHint: @Composable() (() -> Unit) = { Text("From console.cloud.google.com — enables the YouTube Data API v3, then create an API key.") }
    val saveButtonLabel: @Composable() (RowScope.() -> Unit) = { Text("Save") }
    val dividerAfterLinks: @Composable() (LazyItemScope.() -> Unit) = { HorizontalDivider(modifier = Modifier.padding(vertical = 12.dp)) }
    val chatSectionLabel: @Composable() (LazyItemScope.() -> Unit) = { SectionLabel("Chat") }
    /**
     * dividerAfterLinks, dividerAfterMonitor and dividerAfterChat draw the same 12 dp divider as
     * separate values, so a spacing change must touch each.
     */
    val dividerAfterMonitor: @Composable() (LazyItemScope.() -> Unit) = { HorizontalDivider(modifier = Modifier.padding(vertical = 12.dp)) }
    val dividerAfterChat: @Composable() (LazyItemScope.() -> Unit) = { HorizontalDivider(modifier = Modifier.padding(vertical = 12.dp)) }
    /**
     * This lambda places the whole UpdateSection into the lazy list as a single item.
     */
    val updateSectionItem: @Composable() (LazyItemScope.() -> Unit) = { UpdateSection() }
    /**
     * backIcon in the backup import object draws the same Back arrow; an icon or description
     * change is needed in both.
     */
    val backIcon: @Composable() (() -> Unit) = { Icon(imageVector = Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back") }
    /**
     * "Remove this channel" is what accessibility services announce for the delete icon.
     */
    val removeChannelIcon: @Composable() (() -> Unit) = { Icon(imageVector = Icons.Filled.Delete, contentDescription = "Remove this channel") }
    val addStreamDialogTitle: @Composable() (() -> Unit) = { Text(text = "Add a stream") }
    /**
     * The Kick, Twitch, YouTube, Rumble and Custom URL chip labels are five separate lambdas, so
     * renaming one platform touches only its own lambda.
     */
    val kickChipLabel: @Composable() (() -> Unit) = { Text("Kick") }
    val twitchChipLabel: @Composable() (() -> Unit) = { Text("Twitch") }
    val youtubeChipLabel: @Composable() (() -> Unit) = { Text("YouTube") }
    val rumbleChipLabel: @Composable() (() -> Unit) = { Text("Rumble") }
    val customUrlChipLabel: @Composable() (() -> Unit) = { Text(text = "Custom URL") }
    /**
     * The ellipsis and ".m3u8" are literal label text shown to the user, not a pattern the field
     * checks.
     */
    val streamUrlFieldLabel: @Composable() (() -> Unit) = { Text("Stream URL (https://… .m3u8)") }
    val streamLabelFieldLabel: @Composable() (() -> Unit) = { Text(text = "Label (optional)") }
    val rumbleApiUrlFieldLabel: @Composable() (() -> Unit) = { Text(text = "Rumble Live Stream API URL") }
    /**
     * The hint tells the user that this source gives status and chat but no video.
     */
    val rumbleApiUrlHint: @Composable() (() -> Unit) = { Text("Your secret URL from rumble.com/account/livestream-api. Status + chat; no video yet.") }
    val addButtonLabel: @Composable() (RowScope.() -> Unit) = { Text(text = "Add") }
    /**
     * The backup import object also has a cancelButtonLabel. The two live in separate objects, so
     * each must be referenced through its own object.
     */
    val cancelButtonLabel: @Composable() (RowScope.() -> Unit) = { Text(text = "Cancel") }
}
