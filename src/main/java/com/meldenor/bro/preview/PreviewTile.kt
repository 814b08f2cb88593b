/*
 * Renders one monitored stream as a tile. PreviewTile turns the live info into a ChannelStatus and
 * shows the badge and any Rumble failure text. When videos are on and the url is not blank, it
 * also hosts either YouTubeEmbed or PlayerTile. Both children get the tile's failed flag. When
 * that flag is true, Reconnect appears; pressing it clears the flag, bumps attempt so the child is
 * rebuilt, and asks the caller to re-resolve the stream. PlayerTile builds one ExoPlayer per url,
 * plays and pauses it with app start and stop, and runs a meter loop that feeds LevelMeter.
 * YouTubeEmbed hosts a WebView keyed on a reload token that its client is given.
 */
package com.meldenor.bro.preview

import android.view.TextureView
import android.webkit.WebView
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.media3.common.MediaItem
import androidx.media3.exoplayer.ExoPlayer
import com.meldenor.stream.core.chat.ChannelStatus
import com.meldenor.stream.core.chat.RumbleFailureKind
import com.meldenor.stream.core.platform.buildChannelBadge
import kotlinx.coroutines.delay

/**
 * One stream: its video (ExoPlayer, or the YouTube embed) while videos are on and a url is
 * known, its badge with live state, viewers and uptime, and Reconnect after a playback failure.
 */
@Composable
internal fun PreviewTile(
    stream: MonitoredStream,
    info: TileLiveInfo?,
    videosEnabled: Boolean,
    onReresolve: (String) -> Unit,
    modifier: Modifier,
) {
    // Handed to the player listener or the WebView client; while true, the Reconnect button is
    // drawn over the tile.
    val failed = remember { mutableStateOf(false) }
    // Bumped by Reconnect, so the player or embed starts over even when the url is unchanged.
    var attempt by remember { mutableIntStateOf(0) }
    // Ticks once a second so the uptime in the badge, computed against nowMs, keeps moving;
    // produceState cancels the loop when the tile leaves composition.
    val nowMs by produceState(System.currentTimeMillis()) {
        while (true) {
            delay(1_000L)
            value = System.currentTimeMillis()
        }
    }
    // Null info or a null live flag gives Unknown, false gives Offline, and true gives Live
    // carrying the counts and start time from info.
    val status =
        when (info?.live) {
            true -> ChannelStatus.Live(info.viewerCount, info.startEpochMs, info.likes, info.dislikes, info.followers, info.subscribers)
            false -> ChannelStatus.Offline
            null -> ChannelStatus.Unknown
        }
    // Sentiment, follower and subscriber counts are shown in the badge only for Rumble streams.
    val rumble = stream.platform == MonitoredPlatform.RUMBLE
    Box(modifier = modifier.padding(2.dp).background(Color.Black)) {
        if (videosEnabled && stream.url.isNotBlank()) {
            // Keying on both url and attempt disposes the old player or WebView subtree and builds
            // a new one when either changes, so Reconnect restarts playback even for the same url.
            key(stream.url, attempt) {
                if (stream.platform == MonitoredPlatform.YOUTUBE) {
                    YouTubeEmbed(stream.url, failed, Modifier.fillMaxSize())
                } else {
                    PlayerTile(stream, failed, onReresolve, Modifier.fillMaxSize())
                }
            }
        }
        // Drawn after the video, so the badge sits on top of it, on a half-transparent black
        // backing.
        Column(modifier = Modifier.align(Alignment.TopStart).background(Color.Black.copy(alpha = 0.5f)).padding(4.dp)) {
            // buildChannelBadge may return null; the plain stream label is shown then.
            Text(
                buildChannelBadge(status, true, true, nowMs, stream.label, showSentiment = rumble, showFollowers = rumble, showSubscribers = rumble)
                    ?: stream.label,
                color = Color.White,
                style = MaterialTheme.typography.labelMedium,
            )
            // A CREDENTIAL failure points to the Settings URL; any other failure kind gets the
            // generic message.
            val rumbleFailure = info?.rumbleFailure
            if (rumbleFailure != null) {
                Text(
                    if (rumbleFailure == RumbleFailureKind.CREDENTIAL) "Check the Rumble API URL in Settings." else "Rumble is unavailable right now.",
                    color = Color.White,
                    style = MaterialTheme.typography.labelSmall,
                )
            }
        }
        // The click clears failed to hide the button, bumps attempt to force a fresh child, then
        // asks for the stream id to be re-resolved.
        if (failed.value) {
            TextButton(
                onClick = {
                    failed.value = false
                    attempt++
                    onReresolve(stream.id)
                },
                modifier = Modifier.align(Alignment.Center),
            ) { Text("Reconnect") }
        }
    }
}

/** ExoPlayer with the level meter in its audio sink; paused while the app is stopped. */
@Composable
private fun PlayerTile(
    stream: MonitoredStream,
    failed: MutableState<Boolean>,
    onReresolve: (String) -> Unit,
    modifier: Modifier,
) {
    val context = LocalContext.current
    val lifecycleOwner = LocalLifecycleOwner.current
    // The player and meter processor are kept in state so that the lifecycle effect, the meter
    // loop and the TextureView update see them once the url effect has built them.
    val playerState = remember { mutableStateOf<ExoPlayer?>(null) }
    val meterProcessorState = remember { mutableStateOf<TileLevelAudioProcessor?>(null) }
    val audioLevel = remember { mutableFloatStateOf(0f) }
    val meterVisible = remember { mutableStateOf(false) }
    // Runs again for each new url; the returned PreviewTilePlayerDisposable is given the player,
    // listener and both states for its onDispose.
    DisposableEffect(stream.url) {
        val processor = TileLevelAudioProcessor()
        // The same processor instance goes into the renderers factory and into
        // meterProcessorState, so the meter loop reads the audio this player renders.
        val exo = ExoPlayer.Builder(context, PreviewTileRenderersFactory(context, processor)).build()
        // The listener gets the shared failed flag and a callback that re-resolves this stream's
        // id.
        val listener = PreviewTileListener(stream, { onReresolve(stream.id) }, failed)
        exo.addListener(listener)
        // Tiles play muted, like the YouTube embed; the meter still shows their audio.
        exo.volume = 0f
        exo.setMediaItem(MediaItem.fromUri(stream.url))
        exo.prepare()
        // With playWhenReady set, playback starts as soon as prepare finishes.
        exo.playWhenReady = true
        playerState.value = exo
        meterProcessorState.value = processor
        PreviewTilePlayerDisposable(exo, listener, playerState, meterProcessorState)
    }
    val player = playerState.value
    // Keyed on the player, so a replacement player gets its own observer; while none exists an
    // empty disposable is returned. ON_START plays and ON_STOP pauses; other events are ignored.
    DisposableEffect(lifecycleOwner, player) {
        if (player == null) return@DisposableEffect PreviewTileEmptyDisposable()
        val observer = LifecycleEventObserver { _, event ->
            when (event) {
                Lifecycle.Event.ON_START -> player.play()
                Lifecycle.Event.ON_STOP -> player.pause()
                else -> {}
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        PreviewTileLifecycleDisposable(lifecycleOwner, observer)
    }
    val meterProcessor = meterProcessorState.value
    // Restarts whenever the processor changes; the loop writes the level and visibility states
    // read below.
    LaunchedEffect(meterProcessor) {
        if (meterProcessor != null) meterLoop(meterProcessor, audioLevel, meterVisible)
    }
    Box(modifier = modifier) {
        // The TextureView is made once; update runs again on recomposition, so a replacement
        // player is attached to the same view.
        AndroidView(
            factory = { TextureView(it) },
            update = { view -> player?.setVideoTextureView(view) },
            modifier = Modifier.fillMaxSize(),
        )
        // The meter is drawn only once the meter loop has set meterVisible.
        if (meterVisible.value) {
            LevelMeter(audioLevel.floatValue, Modifier.align(Alignment.BottomEnd).padding(4.dp))
        }
    }
}

/** A vertical meter of [METER_SEGMENTS] segments, lit from the bottom. */
@Composable
private fun LevelMeter(
    level: Float,
    modifier: Modifier,
) {
    // Number of segments to light, derived from level by meterSegments; isSegmentLit then decides
    // each index from that count.
    val filled = meterSegments(level, METER_SEGMENTS)
    Column(modifier = modifier, verticalArrangement = Arrangement.spacedBy(2.dp)) {
        // Column places index 0 at the top; which indexes are lit is left to isSegmentLit.
        for (index in 0 until METER_SEGMENTS) {
            Box(
                Modifier
                    .size(width = 6.dp, height = 4.dp)
                    .background(if (isSegmentLit(index, filled, METER_SEGMENTS)) Color(0xFF4CAF50) else Color.DarkGray),
            )
        }
    }
}

/** The YouTube embed page in a WebView, paused with the activity and rebuilt if its renderer dies. */
@Composable
private fun YouTubeEmbed(
    url: String,
    failed: MutableState<Boolean>,
    modifier: Modifier,
) {
    val lifecycleOwner = LocalLifecycleOwner.current
    // Set from inside the factory so the lifecycle effect below can reach the current WebView.
    val webViewState = remember { mutableStateOf<WebView?>(null) }
    // Passed to the WebView client; when it changes, the key below drops the AndroidView,
    // onRelease destroys the old WebView and the factory builds a new one.
    val reloadToken = remember { mutableIntStateOf(0) }
    key(reloadToken.intValue) {
        AndroidView(
            factory = { context ->
                WebView(context).apply {
                    // JavaScript is enabled for the embed page, and media may start without a user
                    // tap.
                    settings.javaScriptEnabled = true
                    settings.mediaPlaybackRequiresUserGesture = false
                    webViewClient = YouTubeEmbedWebViewClient(failed, webViewState, reloadToken)
                    loadUrl(url)
                    // Setting state here triggers recomposition, which starts the lifecycle effect
                    // for this WebView.
                    webViewState.value = this
                }
            },
            onRelease = { it.destroy() },
            modifier = modifier,
        )
    }
    val webView = webViewState.value
    // Keyed on the WebView, so a rebuilt one gets its own observer; ON_RESUME and ON_PAUSE are
    // forwarded to the WebView's onResume and onPause.
    DisposableEffect(lifecycleOwner, webView) {
        if (webView == null) return@DisposableEffect PreviewTileEmptyDisposable()
        val observer = LifecycleEventObserver { _, event ->
            when (event) {
                Lifecycle.Event.ON_RESUME -> webView.onResume()
                Lifecycle.Event.ON_PAUSE -> webView.onPause()
                else -> {}
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        YouTubeEmbedLifecycleDisposable(lifecycleOwner, observer)
    }
}
