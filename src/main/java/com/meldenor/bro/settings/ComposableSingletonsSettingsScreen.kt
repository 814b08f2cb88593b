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
    /**
     * contentDescription is what screen readers announce for this icon-only control, so keep it a
     * spoken phrase.
     */
    val `lambda-1`: @Composable() (() -> Unit) = { Icon(imageVector = Icons.Filled.Add, contentDescription = "Add a stream to monitor") }
    /**
     * Takes LazyItemScope, so it fits only an item slot of a lazy list, not a plain composable
     * slot.
     */
    val `lambda-2`: @Composable() (LazyItemScope.() -> Unit) = {
        Text(text = "No channels yet. Add a Kick, Twitch, or YouTube channel by name, or a custom stream URL.", modifier = Modifier.padding(vertical = 8.dp), color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodyMedium)
    }
    val `lambda-3`: @Composable() (() -> Unit) = { Text(text = "YouTube Data API key (for chat)") }
    val `lambda-4`: @Composable() (() -> Unit) = { Text("From console.cloud.google.com — enables the YouTube Data API v3, then create an API key.") }
    val `lambda-5`: @Composable() (RowScope.() -> Unit) = { Text("Save") }
    val `lambda-6`: @Composable() (LazyItemScope.() -> Unit) = { HorizontalDivider(modifier = Modifier.padding(vertical = 12.dp)) }
    val `lambda-7`: @Composable() (LazyItemScope.() -> Unit) = { SectionLabel("Chat") }
    /**
     * lambda-6, lambda-10 and lambda-11 draw the same 12 dp divider as separate values, so a
     * spacing change must touch each.
     */
    val `lambda-10`: @Composable() (LazyItemScope.() -> Unit) = { HorizontalDivider(modifier = Modifier.padding(vertical = 12.dp)) }
    val `lambda-11`: @Composable() (LazyItemScope.() -> Unit) = { HorizontalDivider(modifier = Modifier.padding(vertical = 12.dp)) }
    val `composable-13`: @Composable() (LazyItemScope.() -> Unit) = { UpdateSection() }
    /**
     * lambda-5 in the backup import object draws the same Back arrow; an icon or description
     * change is needed in both.
     */
    val `lambda-14`: @Composable() (() -> Unit) = { Icon(imageVector = Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back") }
    val `lambda-15`: @Composable() (() -> Unit) = { Icon(imageVector = Icons.Filled.Delete, contentDescription = "Remove this channel") }
    val `lambda-16`: @Composable() (() -> Unit) = { Text(text = "Add a stream") }
    /**
     * Only text; nothing here ties a label to a platform value.
     */
    val `lambda-17`: @Composable() (() -> Unit) = { Text("Kick") }
    val `lambda-18`: @Composable() (() -> Unit) = { Text("Twitch") }
    val `lambda-19`: @Composable() (() -> Unit) = { Text("YouTube") }
    val `lambda-20`: @Composable() (() -> Unit) = { Text("Rumble") }
    val `lambda-21`: @Composable() (() -> Unit) = { Text(text = "Custom URL") }
    /**
     * Hint only: the text names an https .m3u8 playlist, but nothing here checks what is typed.
     */
    val `lambda-22`: @Composable() (() -> Unit) = { Text("Stream URL (https://… .m3u8)") }
    val `lambda-23`: @Composable() (() -> Unit) = { Text(text = "Label (optional)") }
    val `lambda-24`: @Composable() (() -> Unit) = { Text(text = "Rumble Live Stream API URL") }
    val `lambda-25`: @Composable() (() -> Unit) = { Text("Your secret URL from rumble.com/account/livestream-api. Status + chat; no video yet.") }
    val `lambda-26`: @Composable() (RowScope.() -> Unit) = { Text(text = "Add") }
    val `lambda-27`: @Composable() (RowScope.() -> Unit) = { Text(text = "Cancel") }
}
