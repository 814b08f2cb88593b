package com.meldenor.bro.preview

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.meldenor.stream.core.chat.ChannelStatus
import com.meldenor.stream.core.chat.RumbleFailureKind
import com.meldenor.stream.core.chat.failureStreakDecayed
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.stateIn

class MultiPreviewViewModel : ViewModel() {

    private val _tileLiveInfo = MutableStateFlow<Map<String, TileLiveInfo>>(emptyMap())

    /** Stream ids whose tiles are forced to read as not live. */
    private val _offlineIds = MutableStateFlow<Set<String>>(emptySet())

    /**
     * Per-tile info for every known id; ids without polled info read as [UNKNOWN],
     * and forced-offline ids are marked not live.
     */
    val tileInfo: StateFlow<Map<String, TileLiveInfo>> = _tileLiveInfo
        .combine(_offlineIds) { snapshot, offlineIds ->
            val merged = LinkedHashMap<String, TileLiveInfo>()
            // The union of polled ids and forced-offline ids is a set, so each id appears once.
            // Polled ids come first in their own order, then offline ids that have no poll yet.
            for (id in snapshot.keys + offlineIds) {
                // An id that is only forced offline has no polled info, so it starts from UNKNOWN
                // and reads as not live.
                val base = snapshot[id] ?: UNKNOWN
                merged[id] = if (id in offlineIds) base.copy(live = false) else base
            }
            merged
        }
        .stateIn(
            scope = viewModelScope,
            started = SharingStarted.WhileSubscribed(5_000L),
            initialValue = emptyMap()
        )

    companion object {
        // All three leading fields are null, so the tile shows no live, viewer or start data.
        val UNKNOWN = TileLiveInfo(null, null, null)
    }
}

/** Streams the live check polls: never custom URLs, and only YouTube while videos are disabled. */
fun pollTargetsFor(streams: List<MonitoredStream>, videosEnabled: Boolean): List<PollTarget> =
    streams
        .filter { it.platform != MonitoredPlatform.CUSTOM }
        .filter { videosEnabled || it.platform == MonitoredPlatform.YOUTUBE }
        .map { PollTarget(it.id, it.platform, it.channel) }

/** The URL to store when nothing is stored yet and a fresh one is available; null means no write. */
fun ensureUrlWrite(current: String, fresh: String): String? =
    if (current.isBlank() && fresh.isNotBlank()) fresh else null

/** An empty string to clear a stored URL; null when it is already blank. */
fun clearUrlWrite(current: String): String? =
    if (current.isNotBlank()) "" else null

/**
 * Counts one more failure. The tile shows the failure kind only once the
 * streak has decayed; the new streak is returned alongside.
 */
fun rumbleTileFailureResult(priorStreak: Int, decay: Int, kind: RumbleFailureKind): Pair<TileLiveInfo, Int> {
    // The streak always counts this failure, so a prior streak of 2 becomes 3. The caller must
    // store the returned streak.
    val streak = priorStreak + 1
    // Until the streak passes the decay check, the tile reads as unknown rather than showing the
    // failure kind.
    val info = if (failureStreakDecayed(streak, decay)) {
        TileLiveInfo(null, null, null, rumbleFailure = kind)
    } else {
        TileLiveInfo(null, null, null)
    }
    return info to streak
}

/**
 * A null status, or any status other than Live or Offline, maps to an unknown tile.
 */
fun rumbleTileInfo(status: ChannelStatus?): TileLiveInfo = when (status) {
    is ChannelStatus.Live -> TileLiveInfo(
        true,
        status.viewers,
        status.startedAtMs,
        likes = status.likes,
        dislikes = status.dislikes,
        followers = status.followers,
        subscribers = status.subscribers,
    )
    ChannelStatus.Offline -> TileLiveInfo(false, null, null)
    else -> TileLiveInfo(null, null, null)
}
