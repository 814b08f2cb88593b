package com.meldenor.bro.settings

import android.content.Context
import android.net.Uri
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.meldenor.bro.BroPrefsViewModel
import com.meldenor.bro.BuildConfig
import com.meldenor.bro.update.BroUpdateCheck
import com.meldenor.bro.update.BroUpdateCheckState
import com.meldenor.bro.update.BroUpdateCheckViewModel
import com.meldenor.bro.update.isDiagnosticVersionName
import com.meldenor.bro.whatsnew.BroWhatsNewViewModel
import kotlinx.coroutines.flow.dropWhile
import kotlinx.coroutines.flow.first
import androidx.compose.runtime.snapshotFlow

/**
 * The "Updates" section of the Preferences screen: the installed version, a
 * manual update check with its status line, the automatic-check toggle, and
 * links to the download page, What's New and the changelog.
 */
const val BRO_DOWNLOAD_URL = "https://app-downloads.example/bro/"

/**
 * Each viewModel() default comes from the nearest ViewModelStoreOwner, so the section shares
 * instances with other callers in that scope.
 */
@Composable
internal fun UpdateSection(
    whatsNewViewModel: BroWhatsNewViewModel = viewModel(),
    updateViewModel: BroUpdateCheckViewModel = viewModel(),
    prefsViewModel: BroPrefsViewModel = viewModel(),
) {
    val context = LocalContext.current
    val updateState by updateViewModel.state.collectAsStateWithLifecycle()
    // collectAsStateWithLifecycle stops collecting while the lifecycle is below STARTED and
    // resumes with the latest value.
    val autoCheckEnabled by prefsViewModel.autoUpdateCheck.collectAsStateWithLifecycle()

    // Check once on entering the screen, then record the visit once that
    // check has started and settled again.
    LaunchedEffect(Unit) {
        // LaunchedEffect(Unit) runs once each time the section enters composition, not on
        // recomposition.
        updateViewModel.check()
        // The visit is recorded only after a Checking state is seen and then left. If the screen
        // is left before the check settles, this effect is cancelled and markUpdatesScreenVisited
        // is skipped.
        snapshotFlow { updateState }
            .dropWhile { it !is BroUpdateCheckState.Checking }
            .first { it !is BroUpdateCheckState.Checking }
        updateViewModel.markUpdatesScreenVisited()
    }

    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // Deliberately quiet — matches the low-prominence spec.
        Text(
            text = "Version ${BuildConfig.VERSION_NAME} (${BuildConfig.VERSION_CODE})",
            style = MaterialTheme.typography.bodyMedium,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )

        // Disabled while a check runs. It is re-enabled only when the state leaves Checking.
        Button(
            onClick = { updateViewModel.check() },
            enabled = updateState !is BroUpdateCheckState.Checking,
            content = ComposableSingletonsUpdateSettings.checkForUpdatesButtonLabel,
        )

        UpdateCheckStatus(updateState)

        // Rendered only when the last check found a newer build.
        val availableResult = (updateState as? BroUpdateCheckState.Done)?.result as? BroUpdateCheck.Available
        // This link and the softer "Open download page" link below are mutually exclusive, so
        // exactly one download link is shown.
        if (availableResult != null) {
            Button(
                onClick = {
                    openUrl(
                        context,
                        BRO_DOWNLOAD_URL,
                        broDownloadPageReferrer(context),
                    )
                },
            ) { Text("Get the latest release build") }
        }

        ToggleRow(
            "Check automatically on launch",
            "Look for a newer build each time the app starts",
            autoCheckEnabled,
            { prefsViewModel.setAutoUpdateCheck(it) },
        )

        HorizontalDivider()

        // Softer link to the download page when no newer build was found.
        if (availableResult == null) {
            TextButton(
                onClick = {
                    openUrl(
                        context,
                        BRO_DOWNLOAD_URL,
                        broDownloadPageReferrer(context),
                    )
                },
                content = ComposableSingletonsUpdateSettings.downloadPageLinkLabel,
            )
        }

        OutlinedButton(
            onClick = { whatsNewViewModel.openManually() },
        ) { Text("What's new") }

        TextButton(
            onClick = {
                openUrl(context, "https://app-downloads.example/bro/changelog.html")
            },
            content = ComposableSingletonsUpdateSettings.changelogLinkLabel,
        )
    }
}

/**
 * A small polite live-region status line under the update button, with distinct
 * copy for checking, update-available, up-to-date and check-error states.
 */
@Composable
private fun UpdateCheckStatus(state: BroUpdateCheckState) {
    // Idle has no copy, so the line renders empty but keeps its colour and reserved height.
    val (text, color) = when (state) {
        BroUpdateCheckState.Idle -> null to MaterialTheme.colorScheme.onSurfaceVariant
        BroUpdateCheckState.Checking -> "Checking for a newer build…" to MaterialTheme.colorScheme.onSurfaceVariant
        is BroUpdateCheckState.Done -> when (val result = state.result) {
            is BroUpdateCheck.Available ->
                newerBuildText(result.versionName) to MaterialTheme.colorScheme.primary

            is BroUpdateCheck.UpToDate ->
                upToDateText(result.publishedVersionName) to
                    MaterialTheme.colorScheme.onSurfaceVariant

            is BroUpdateCheck.Failed ->
                "Couldn't check for a newer build — ${result.reason}" to
                    MaterialTheme.colorScheme.error
        }
    }
    // The idle state has no copy, so it shows an empty line.
    val displayText = text ?: ""
    // A polite live region has accessibility services announce status changes after current
    // speech, without interrupting it.
    val a11yModifier = Modifier.semantics { liveRegion = LiveRegionMode.Polite }
    // minLines = 2 keeps the line's height the same from the empty idle state through the one-line
    // states. Text past ten lines is cut off with an ellipsis.
    Text(
        text = displayText,
        style = MaterialTheme.typography.bodyMedium,
        color = color,
        // Long failure reasons are truncated with an ellipsis.
        overflow = TextOverflow.Ellipsis,
        maxLines = 10,
        minLines = 2,
        modifier = a11yModifier,
    )
}

/**
 * Dialog offering to open the download page when a newer build is available.
 * [onDismiss] fires for both the dismiss button and outside-tap/back dismissal.
 */
@Composable
internal fun BroUpdateAvailableDialog(
    versionName: String,
    onDownload: () -> Unit,
    onDismiss: () -> Unit,
) {
    // onDismissRequest fires on a back press or an outside tap, so those close the dialog the same
    // way "Later" does.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(onClick = onDownload, content = ComposableSingletonsUpdateSettings.dialogDownloadButtonLabel)
        },
        dismissButton = {
            TextButton(onClick = onDismiss, content = ComposableSingletonsUpdateSettings.laterButtonLabel)
        },
        title = ComposableSingletonsUpdateSettings.updateAvailableDialogTitle,
        text = {
            Text(
                if (versionName.isNotBlank()) {
                    "A newer version (${versionName}) is available. Open the download page?"
                } else {
                    "A newer build is available. Open the download page?"
                },
            )
        },
    )
}

/**
 * The "a newer build is available" sentence for [UpdateCheckStatus]'s
 * [BroUpdateCheck.Available] case.
 */
private fun newerBuildText(versionName: String): String = if (versionName.isNotBlank()) {
    "A newer release build is available: $versionName."
} else {
    "A newer release build is available on the download page."
}

/**
 * The sentence for [UpdateCheckStatus]'s [BroUpdateCheck.UpToDate] case, chosen
 * by whether this is a diagnostic build and whether the download page lists a
 * version: a "not the public release" note on diagnostic builds, "you're on the
 * latest version" when the listed version is this build, otherwise the listed
 * version or a bare "no newer build published".
 */
private fun upToDateText(publishedVersionName: String): String {
    // isDiagnosticBuild checks this build's fixed version name, so the result never varies between
    // calls.
    val diagnostic = isDiagnosticBuild()
    // A blank or whitespace-only name counts as no listed version.
    val published = publishedVersionName.isNotBlank()
    return when {
        // Diagnostic builds are tested first, so a diagnostic build is never told it is on the
        // latest version, even when the listed name matches its own.
        diagnostic && published ->
            "You're on a diagnostic test build, not the public release " +
                "($publishedVersionName). You can't install that over this one — wait " +
                "for a newer release, or uninstall Bro first and install it fresh, " +
                "which clears your channels and settings."

        diagnostic ->
            "You're on a diagnostic test build, not the public release. You can't " +
                "install the current release over this one — wait for a newer release, " +
                "or uninstall Bro first and install it fresh, which clears your channels " +
                "and settings."

        // The download page lists exactly this build's version name.
        published && publishedVersionName == BuildConfig.VERSION_NAME ->
            "You're on the latest version."

        // A listed name that differs from this build's, e.g. "0.1.400" against "0.1.398", shows
        // that name. A blank or whitespace-only name falls through to the bare sentence.
        published ->
            "No newer build has been published. The download page currently lists " +
                "$publishedVersionName."

        else -> "No newer build has been published."
    }
}

/**
 * True when this build's version name marks it as a diagnostic test build.
 */
private fun isDiagnosticBuild(): Boolean =
    isDiagnosticVersionName(BuildConfig.VERSION_NAME)

/**
 * The `android-app://` referrer URI that identifies this app to the download page.
 */
internal fun broDownloadPageReferrer(context: Context): Uri =
    Uri.parse("android-app://${context.packageName}")
