/*
 * One scrolling column with a back bar, the app name from resources, the version name and code
 * from BuildConfig, a fixed description of the app, and a button that calls onViewLicenses.
 */
package com.meldenor.bro.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.meldenor.bro.BuildConfig
import com.meldenor.bro.R

/** The app's name, version and purpose, and the way to the open-source licenses. */
@Composable
fun AboutSettingsScreen(
    onBack: () -> Unit,
    onViewLicenses: () -> Unit,
) {
    // fillMaxSize before verticalScroll bounds the column to the screen, so the content scrolls
    // inside it on small displays.
    Column(
        modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        SettingsBackBar("About", onBack)
        Text(stringResource(R.string.app_name), style = MaterialTheme.typography.headlineSmall)
        // The version name comes first and the code follows in parentheses; for example, name 1.2
        // with code 12 shows "Version 1.2 (12)".
        Text(
            "Version ${BuildConfig.VERSION_NAME} (${BuildConfig.VERSION_CODE})",
            style = MaterialTheme.typography.bodyMedium,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        Text(
            "Watch Kick, Twitch, YouTube, Rumble and custom streams side by side, with their chats " +
                "merged into one panel.",
            style = MaterialTheme.typography.bodyMedium,
        )
        OutlinedButton(onClick = onViewLicenses) { Text("Open-source licenses") }
    }
}
