/*
 * Holds the app's top-level Compose lambdas: a root surface that hosts a screen navigator, which
 * switches between a monitor screen and a tree of settings screens tracked in one saveable value.
 * Next to that switch, the navigator drives three view models. It shows a what's-new dialog, runs
 * a launch-time update check whose result can raise a prompt gated by an "armed" flag, and tells
 * the chat panel model whether the activity is resumed and the monitor is showing. The update
 * prompt appears only on the monitor and never over the what's-new dialog, and several effects
 * clear the armed flag once the prompt has been answered or is no longer relevant.
 */
package com.meldenor.bro

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.meldenor.bro.audio.AudioSourcesScreen
import com.meldenor.bro.chat.ChatPanelViewModel
import com.meldenor.bro.preview.MultiPreviewScreen
import com.meldenor.bro.settings.AboutSettingsScreen
import com.meldenor.bro.settings.BroBackupImportScreen
import com.meldenor.bro.settings.BroUpdateAvailableDialog
import com.meldenor.bro.settings.ChannelSettingsScreen
import com.meldenor.bro.settings.LicensesSettingsScreen
import com.meldenor.bro.settings.SettingsScreen
import com.meldenor.bro.settings.UpdatesSettingsScreen
import com.meldenor.bro.settings.broDownloadPageReferrer
import com.meldenor.bro.settings.openUrl
import com.meldenor.bro.update.BroUpdateCheck
import com.meldenor.bro.update.BroUpdateCheckState
import com.meldenor.bro.update.BroUpdateCheckViewModel
import com.meldenor.bro.whatsnew.BroWhatsNewViewModel
import com.meldenor.bro.whatsnew.WhatsNewDialog
import kotlinx.coroutines.flow.first

object ComposableSingletonsMainActivity {
    internal val appContent: @Composable () -> Unit = { BroApp() }

    internal val screenNavigator: @Composable () -> Unit = {
        Box(Modifier.fillMaxSize().systemBarsPadding()) {
            // rememberSaveable keeps the current screen across configuration changes and process
            // recreation; enum values go into the saved state through the default saver.
            val screen = rememberSaveable { mutableStateOf(BroScreen.MONITOR) }
            // Back is intercepted only away from the monitor, so on the monitor the system's
            // default back handling applies; the MONITOR branch below only keeps the when
            // exhaustive.
            BackHandler(enabled = screen.value != BroScreen.MONITOR) {
                screen.value =
                    when (screen.value) {
                        BroScreen.SETTINGS ->
                            BroScreen.MONITOR
                        // This mapping mirrors the onBack callbacks passed to the screens further
                        // down; a new screen or a changed parent must be updated in both places.
                        BroScreen.SETTINGS_CHANNELS,
                        BroScreen.AUDIO_SOURCES,
                        BroScreen.SETTINGS_IMPORT,
                        BroScreen.SETTINGS_UPDATES,
                        BroScreen.SETTINGS_ABOUT ->
                            BroScreen.SETTINGS
                        BroScreen.SETTINGS_LICENSES ->
                            BroScreen.SETTINGS_ABOUT
                        BroScreen.MONITOR ->
                            BroScreen.MONITOR
                    }
            }
            val whatsNewModel = viewModel<BroWhatsNewViewModel>()
            val whatsNewContent by whatsNewModel.content.collectAsStateWithLifecycle()
            // A local copy lets the null check smart-cast, and the same value is reused below to
            // hold back the update prompt while this dialog is showing.
            val content = whatsNewContent
            if (content != null) {
                WhatsNewDialog(
                    content = content,
                    onDismiss = { dontShowAgain -> whatsNewModel.dismiss(dontShowAgain) }
                )
            }
            val context = LocalContext.current
            val prefsModel = viewModel<BroPrefsViewModel>()
            val updateModel = viewModel<BroUpdateCheckViewModel>()
            val updateState by updateModel.state.collectAsStateWithLifecycle()
            val autoCheck by prefsModel.autoUpdateCheck.collectAsStateWithLifecycle()
            val autoPromptArmed by updateModel.autoPromptArmed.collectAsStateWithLifecycle()
            // Re-runs whenever the auto-check preference or the screen changes. tryArmLaunchCheck
            // receives the preference and whether the updates screen is open, and only when it
            // returns true is the prompt armed before the check starts, so the result can surface
            // as a dialog.
            LaunchedEffect(autoCheck, screen.value) {
                if (updateModel.tryArmLaunchCheck(autoCheck, screen.value == BroScreen.SETTINGS_UPDATES)) {
                    updateModel.setAutoPromptArmed(true)
                    updateModel.check()
                }
            }
            // Once a state arrives that is not Checking and carries no Available result, the armed
            // flag is dropped. A later Available result then shows no prompt unless the launch
            // path arms it again.
            LaunchedEffect(updateState) {
                val done = updateState as? BroUpdateCheckState.Done
                val available =
                    if (done != null) {
                        done.result is BroUpdateCheck.Available
                    } else
                        false
                if (autoPromptArmed && updateState !is BroUpdateCheckState.Checking && !available) {
                    updateModel.setAutoPromptArmed(false)
                }
            }
            // Opening the updates screen while armed disarms the prompt. If the screen or flag
            // changes while this waits, the effect is cancelled and the disarm is skipped.
            LaunchedEffect(screen.value, autoPromptArmed) {
                if (screen.value == BroScreen.SETTINGS_UPDATES && autoPromptArmed) {
                    if (updateState is BroUpdateCheckState.Checking) {
                        // Wait for the running check to finish before disarming the prompt.
                        snapshotFlow { updateState }.first { it is BroUpdateCheckState.Done }
                    }
                    updateModel.setAutoPromptArmed(false)
                }
            }
            val chatPanelModel = viewModel<ChatPanelViewModel>()
            val lifecycleOwner = LocalLifecycleOwner.current
            // The observer reports "at least RESUMED" on every lifecycle event. When added, it
            // receives events up to the current state, so the model learns the present state right
            // away. Removing it on dispose or on an owner change stops the old owner from calling
            // the model.
            DisposableEffect(lifecycleOwner) {
                val observer = LifecycleEventObserver { _, _ ->
                    chatPanelModel.setResumed(lifecycleOwner.lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED))
                }
                lifecycleOwner.lifecycle.addObserver(observer)
                onDispose {
                    lifecycleOwner.lifecycle.removeObserver(observer)
                }
            }
            // Keyed on the screen, so the model is updated on every navigation and on first
            // composition.
            LaunchedEffect(screen.value) {
                chatPanelModel.setMonitorVisible(screen.value == BroScreen.MONITOR)
            }
            val done = updateState as? BroUpdateCheckState.Done
            val available = done?.result as? BroUpdateCheck.Available
            // All four conditions must hold. Example: armed, result Available, no what's-new
            // content, screen MONITOR gives a dialog; with what's-new open, the prompt waits until
            // that dialog is dismissed, as long as the flag stays armed.
            if (autoPromptArmed && available != null && content == null && screen.value == BroScreen.MONITOR) {
                BroUpdateAvailableDialog(
                    versionName = available.versionName,
                    onDownload = {
                        updateModel.setAutoPromptArmed(false)
                        openUrl(context, "https://downloads.example/app/", broDownloadPageReferrer(context))
                    },
                    onDismiss = { updateModel.setAutoPromptArmed(false) }
                )
            }
            // Exactly one screen is composed at a time; every callback only reassigns the saveable
            // screen value, which triggers the switch.
            when (screen.value) {
                BroScreen.SETTINGS_CHANNELS -> {
                    ChannelSettingsScreen(onBack = { screen.value = BroScreen.SETTINGS })
                }
                BroScreen.AUDIO_SOURCES -> {
                    AudioSourcesScreen(onBack = { screen.value = BroScreen.SETTINGS })
                }
                BroScreen.SETTINGS_IMPORT -> {
                    BroBackupImportScreen(onBack = { screen.value = BroScreen.SETTINGS })
                }
                BroScreen.SETTINGS_UPDATES -> {
                    UpdatesSettingsScreen(onBack = { screen.value = BroScreen.SETTINGS })
                }
                BroScreen.SETTINGS_ABOUT -> {
                    AboutSettingsScreen(
                        onBack = { screen.value = BroScreen.SETTINGS },
                        onViewLicenses = { screen.value = BroScreen.SETTINGS_LICENSES }
                    )
                }
                BroScreen.SETTINGS_LICENSES -> {
                    LicensesSettingsScreen(onBack = { screen.value = BroScreen.SETTINGS_ABOUT })
                }
                BroScreen.SETTINGS ->
                    SettingsScreen(
                        onBack = { screen.value = BroScreen.MONITOR },
                        onChannels = { screen.value = BroScreen.SETTINGS_CHANNELS },
                        onAudio = { screen.value = BroScreen.AUDIO_SOURCES },
                        onImport = { screen.value = BroScreen.SETTINGS_IMPORT },
                        onUpdates = { screen.value = BroScreen.SETTINGS_UPDATES },
                        onAbout = { screen.value = BroScreen.SETTINGS_ABOUT }
                    )
                BroScreen.MONITOR ->
                    MultiPreviewScreen(onOpenSettings = { screen.value = BroScreen.SETTINGS })
            }
        }
    }

    /**
     * Fills the window with the theme background and hosts screenNavigator. Object properties
     * initialize in declaration order, so screenNavigator must stay declared above this property
     * to be non-null when it is read here.
     */
    internal val rootSurface: @Composable () -> Unit = {
        Surface(
            modifier = Modifier.fillMaxSize(),
            color = MaterialTheme.colorScheme.background,
            content = screenNavigator
        )
    }
}
