/*
 * Builds the monitor from the preview view model's streams and tileInfo flows and from the
 * preference flags. A header row holds the optional battery line, the read-aloud button that opens
 * the options sheet, and the settings button. BoxWithConstraints then picks a layout from the
 * space it gets. If it is wider than tall, the tiles go in a column sized by landscapeTileMetrics
 * with the chat to its right. Otherwise the tiles span the width with the chat underneath. In both
 * layouts TileRows places the streams in rows of one or two keyed tiles.
 */
package com.meldenor.bro.preview

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.meldenor.bro.BroPrefsViewModel
import com.meldenor.stream.core.devicestats.DeviceStatsMonitor

/**
 * The monitor: up to four stream tiles with the merged chat beside them (below them in
 * portrait), the battery line when that preference is on, read-aloud options and a settings
 * button.
 */
@Composable
fun MultiPreviewScreen(
    onOpenSettings: () -> Unit,
    viewModel: MultiPreviewViewModel = viewModel(),
    prefsViewModel: BroPrefsViewModel = viewModel(),
) {
    val streams by viewModel.streams.collectAsStateWithLifecycle()
    val tileInfo by viewModel.tileInfo.collectAsStateWithLifecycle()
    val videosEnabled by prefsViewModel.videosEnabled.collectAsStateWithLifecycle()
    val showBatteryStats by prefsViewModel.showBatteryStats.collectAsStateWithLifecycle()
    val ttsEnabled by prefsViewModel.chatTtsEnabled.collectAsStateWithLifecycle()
    // Saved so the options sheet stays open across recreation; its onDismiss is the only code that
    // closes it.
    var ttsSheetOpen by rememberSaveable { mutableStateOf(false) }

    Column(modifier = Modifier.fillMaxSize()) {
        Row(modifier = Modifier.fillMaxWidth().padding(start = 12.dp), verticalAlignment = Alignment.CenterVertically) {
            // The weighted box fills the space the two buttons leave, even while the battery line
            // is hidden, so the buttons stay at the right.
            Box(modifier = Modifier.weight(1f)) {
                if (showBatteryStats) BatteryStats()
            }
            TextButton(onClick = { ttsSheetOpen = true }) { Text(if (ttsEnabled) "Read aloud: on" else "Read aloud: off") }
            IconButton(onClick = onOpenSettings, content = ComposableSingletonsMultiPreviewScreen.settingsIcon)
        }
        BoxWithConstraints(modifier = Modifier.fillMaxSize()) {
            // A square box counts as portrait.
            if (maxWidth > maxHeight) {
                // For a 1000 by 600 dp box with four streams there are two columns and two rows.
                // fullHeight is min(600, 1000·0.6/2·9/16·2) = 337.5 and halfHeight is 168.75.
                // totalWidth is 168.75·16/9·2 = 600, which is the 60% share.
                val metrics = landscapeTileMetrics(maxWidth, maxHeight, streams.size)
                // This must match the column rule inside landscapeTileMetrics, or the tiles would
                // not fill the width it computed.
                val columns = if (streams.size > 2) 2 else 1
                Row(modifier = Modifier.fillMaxSize()) {
                    Column(modifier = Modifier.width(metrics.totalWidth)) {
                        if (streams.isEmpty()) NoStreamsHint()
                        // Rows are halfHeight as soon as there are two streams, so two rows stack
                        // to fullHeight. Three streams give one full row and a second row with one
                        // tile and a spacer.
                        TileRows(
                            streams = streams,
                            columns = columns,
                            rowModifier = Modifier.fillMaxWidth().height(if (streams.size > 1) metrics.halfHeight else metrics.fullHeight),
                            tileInfo = tileInfo,
                            videosEnabled = videosEnabled,
                            onReresolve = remember(viewModel) { MultiPreviewLandscapeReresolve(viewModel) },
                        )
                    }
                    ComposableSingletonsMultiPreviewScreen.fullHeightDivider()
                    ComposableSingletonsMultiPreviewScreen.chatPanel(Modifier.weight(1f).fillMaxHeight())
                }
            } else {
                // The ratio of each row is 16:9 times the column count, so every tile is 16:9. At
                // 400 dp wide with two columns, a row is 112.5 dp high and each tile is 200 by
                // 112.5.
                val columns = if (streams.size > 1) 2 else 1
                Column(modifier = Modifier.fillMaxSize()) {
                    if (streams.isEmpty()) NoStreamsHint()
                    TileRows(
                        streams = streams,
                        columns = columns,
                        rowModifier = Modifier.fillMaxWidth().aspectRatio(16f / 9f * columns),
                        tileInfo = tileInfo,
                        videosEnabled = videosEnabled,
                        onReresolve = remember(viewModel) { MultiPreviewPortraitReresolve(viewModel) },
                    )
                    HorizontalDivider()
                    // Because it is weighted in the column, the chat gets the height left under
                    // the tile rows and the divider.
                    ComposableSingletonsMultiPreviewScreen.chatPanel(Modifier.weight(1f).fillMaxWidth())
                }
            }
        }
    }

    // Composed after the monitor's Column rather than inside it; dismissing clears the saved flag.
    if (ttsSheetOpen) {
        TtsOptionsSheet(prefsViewModel = prefsViewModel, onDismiss = { ttsSheetOpen = false })
    }
}

/**
 * Landscape tiles take at most 60% of the width and keep 16:9; one stream fills the height, two
 * stack, and three or four sit two by two.
 */
private fun landscapeTileMetrics(
    maxWidth: Dp,
    maxHeight: Dp,
    count: Int,
): LandscapeTileMetrics {
    val columns = if (count > 2) 2 else 1
    val rows = if (count > 1) 2 else 1
    // The width budget per tile (60% split over the columns) is turned into a 16:9 height,
    // multiplied by the rows, then capped at the available height.
    val fullHeight = minOf(maxHeight, maxWidth * 0.6f / columns * 9f / 16f * rows)
    val halfHeight = fullHeight / 2
    val slotHeight = if (rows == 2) halfHeight else fullHeight
    // Width comes from the slot height after any cap, so a capped layout narrows instead of
    // stretching. One stream in a 2000 by 600 dp box is 600 dp high and about 1067 dp wide.
    return LandscapeTileMetrics(fullHeight = fullHeight, halfHeight = halfHeight, totalWidth = slotHeight * 16f / 9f * columns)
}

@Composable
private fun NoStreamsHint() {
    Text(
        "No streams yet. Add one under Settings → Channels.",
        modifier = Modifier.padding(16.dp),
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        style = MaterialTheme.typography.bodyMedium,
    )
}

/** Battery level and charging state, followed only while the app is started. */
@Composable
private fun BatteryStats() {
    val context = LocalContext.current
    val lifecycleOwner = LocalLifecycleOwner.current
    val monitorState = remember { mutableStateOf<DeviceStatsMonitor?>(null) }
    // Adding the observer replays events up to the current state, so a screen composed while
    // started gets its monitor at once. The returned object is disposed when this leaves
    // composition or the owner changes.
    DisposableEffect(lifecycleOwner) {
        val observer = LifecycleEventObserver { _, event ->
            when (event) {
                Lifecycle.Event.ON_START -> monitorState.value = DeviceStatsMonitor(context)
                Lifecycle.Event.ON_STOP -> monitorState.value = null
                else -> {}
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        LifecycleObserverDisposable(lifecycleOwner, observer)
    }
    // Nothing is drawn between ON_STOP and the next ON_START.
    val monitor = monitorState.value ?: return
    // A replaced or dropped monitor is closed.
    DisposableEffect(monitor) { BatteryMonitorDisposable(monitor) }
    val stats by monitor.stats.collectAsStateWithLifecycle()
    // A null percent also draws nothing.
    val percent = stats.batteryPercent ?: return
    Text(
        if (stats.charging) "Battery $percent% (charging)" else "Battery $percent%",
        style = MaterialTheme.typography.bodySmall,
        color = MaterialTheme.colorScheme.onSurfaceVariant,
    )
}

@Composable
private fun TileRows(
    streams: List<MonitoredStream>,
    columns: Int,
    rowModifier: Modifier,
    tileInfo: Map<String, TileLiveInfo>,
    videosEnabled: Boolean,
    onReresolve: (String) -> Unit,
) {
    // chunked splits the list by the column count: three streams in two columns give [a, b] and
    // [c].
    streams.chunked(columns).forEach { row ->
        Row(modifier = rowModifier) {
            row.forEach { stream ->
                key(stream.id) {
                    // tileInfo may have no entry for an id, in which case the tile receives null.
                    PreviewTile(stream, tileInfo[stream.id], videosEnabled, onReresolve, Modifier.weight(1f).fillMaxHeight())
                }
            }
            // Keeps a lone tile in the last row as wide as the others.
            if (row.size < columns) Spacer(Modifier.weight((columns - row.size).toFloat()))
        }
    }
}
