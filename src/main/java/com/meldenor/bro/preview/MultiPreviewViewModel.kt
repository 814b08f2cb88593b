package com.meldenor.bro.preview

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.meldenor.bro.BroApplication
import com.meldenor.bro.BroPrefsStore
import com.meldenor.bro.RumbleSecretAccess
import com.meldenor.bro.VideosEnabledAccess
import com.meldenor.bro.YouTubeKeyAccess
import com.meldenor.bro.shutdownOffMainThread
import com.meldenor.stream.core.chat.ChannelStatus
import com.meldenor.stream.core.chat.RumbleFailureKind
import com.meldenor.stream.core.chat.accumulatedRumbleFailureKind
import com.meldenor.stream.core.chat.failureStreakDecayed
import java.io.IOException
import java.util.UUID
import java.util.concurrent.TimeUnit
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Owns the persisted monitored list, resolves Kick, Twitch, YouTube and Rumble
 * entries when they are added, and polls their live state for the preview grid.
 */
class MultiPreviewViewModel @JvmOverloads constructor(
    app: Application,
    private val store: MonitoredStreamAccess = MonitoredStreamStore(app),
    private val prefs: RumbleSecretAccess = BroPrefsStore(app),
    private val videoInfoClient: YouTubeVideoInfoClient =
        (app as? BroApplication)?.youtubeVideoInfoClient
            ?: YouTubeVideoInfoClient(
                okhttp3.OkHttpClient(),
            ),
) : AndroidViewModel(app) {
    // Optional capability: prefs implementations without YouTube keys yield null here.
    private val youtubeKeys: YouTubeKeyAccess? = prefs as? YouTubeKeyAccess

    // Optional like youtubeKeys; without it videos count as enabled.
    private val videosEnabledAccess: VideosEnabledAccess? = prefs as? VideosEnabledAccess

    /**
     * Serializes Rumble's multi-step sequences (add / update / remove / label write),
     * which read and write both the prefs and the store and so cannot run under the
     * store's single atomic mutate().
     */
    private val rumbleMutex = Mutex()

    /**
     * OkHttpClient for the small GETs (Kick API, Rumble, resolvers). Has a 15 s
     * call timeout so a stalled request can never hang a probe or a manual
     * re-resolve indefinitely.
     */
    internal val httpClient =
        OkHttpClient
            .Builder()
            .callTimeout(15, TimeUnit.SECONDS)
            .build()
    /**
     * The resolvers share httpClient, so each of their calls has the 15 s call timeout.
     */
    private val kickResolver = KickChannelResolver(httpClient)
    private val twitchResolver: TwitchChannelResolver = TwitchChannelResolver(httpClient)
    private val youtubeResolver: YouTubeChannelResolver =
        YouTubeChannelResolver(
            httpClient,
            videoInfoClient,
        )

    /** The full persisted list. */
    val streams: StateFlow<List<MonitoredStream>> =
        store.streams
            .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())

    /** Ids a manual re-resolve found offline; [tileInfo] reports these as offline. */
    private val manualOffline = MutableStateFlow<Set<String>>(emptySet())

    /**
     * Live state per monitored-stream id, re-polled every [POLL_INTERVAL_MS] while
     * subscribed. Polling restarts only when the set of poll targets changes. Custom URLs are
     * never polled; while videos are disabled only YouTube streams are (see [pollTargetsFor]).
     */
    @OptIn(ExperimentalCoroutinesApi::class)
    private val pollInfo: Flow<Map<String, TileLiveInfo>> =
        combine(store.streams, videosEnabledAccess?.videosEnabled ?: flowOf(true)) { list, videosEnabled ->
            selectPollTargets(list, videosEnabled)
        }.distinctUntilChanged()
            .flatMapLatest { targets ->
                if (targets.isEmpty()) {
                    // With no targets (no streams, or only custom ones and, while videos are
                    // disabled, no YouTube one), the grid gets an empty map and no probe runs.
                    flowOf(emptyMap())
                } else {
                    flow {
                        while (true) {
                            val results =
                                coroutineScope {
                                    // Every target is probed concurrently, and the map is emitted
                                    // only when all probes finish, so one slow probe delays the
                                    // whole round. The 15 s call timeout bounds how long that can
                                    // be.
                                    targets.map { target -> async { target.id to pollOne(target) } }.awaitAll()
                                }
                            emit(results.toMap())
                            // The delay counts from the end of a round, so rounds start at least
                            // POLL_INTERVAL_MS plus probe time apart. The loop ends only when
                            // flatMapLatest cancels it for a new target set, or when sharing stops
                            // 5 s after the last subscriber leaves.
                            delay(POLL_INTERVAL_MS)
                        }
                    }
                }
            }

    /**
     * Only ids present in the poll map appear. A manual offline mark overrides whatever the latest
     * poll said until the mark is cleared.
     */
    val tileInfo: StateFlow<Map<String, TileLiveInfo>> =
        pollInfo
            .combine(manualOffline) { info, offline ->
                info.mapValues { (id, tile) ->
                    if (id in offline) TileLiveInfo(live = false, viewerCount = null, startEpochMs = null) else tile
                }
            }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyMap())

    // Debounce per id so a hot Reconnect can't spam the Kick API.
    private val lastReresolveMs = HashMap<String, Long>()

    // Consecutive-failure tally per stream id: a transient Failed (429/5xx/network) must
    // not silently drop a stream, so clearing only happens after STATUS_FAIL_DECAY straight
    // failures — a success or an explicit Offline resets it.
    private val consecutiveFailures = HashMap<String, Int>()

    // Most-severe Rumble failure seen this outage (see accumulatedRumbleFailureKind);
    // cleared whenever the failure streak resets or the stream is removed.
    private val rumbleFailureKinds = HashMap<String, RumbleFailureKind>()

    private fun markOffline(id: String) =
        manualOffline.update { it + id }

    private fun clearOffline(id: String) =
        manualOffline.update { if (id in it) it - id else it }

    /**
     * A fresh read of the persisted monitored list, bypassing the lifecycle-scoped
     * [streams] cache. Add/submit paths gate cap + de-dup on this — never on the
     * cache, which can lag a just-removed stream and read falsely as at-cap.
     */
    private suspend fun freshStreams(): List<MonitoredStream> = store.streams.first()

    /** Probes one stream's live state and keeps its stored url in step with it. */
    internal suspend fun pollOne(target: PollTarget): TileLiveInfo {
        val currentUrl = streams.value.firstOrNull { it.id == target.id }?.url ?: ""
        return when (target.platform) {
            MonitoredPlatform.KICK ->
                when (val res = kickResolver.resolve(target.channel)) {
                    is KickResolution.Live -> {
                        // A Live result lifts a manual offline mark and resets the failure streak.
                        clearOffline(target.id)
                        consecutiveFailures.remove(target.id)
                        ensureUrl(target.id, res.playbackUrl, currentUrl)
                        TileLiveInfo(live = true, viewerCount = res.viewerCount, startEpochMs = res.startEpochMs)
                    }
                    KickResolution.Offline -> {
                        // Offline resets the streak but leaves any manual offline mark in place.
                        consecutiveFailures.remove(target.id)
                        clearUrl(target.id, currentUrl)
                        OFFLINE
                    }
                    is KickResolution.Failed -> failureResult(target.id, currentUrl)
                }
            MonitoredPlatform.TWITCH ->
                when (val res = twitchResolver.resolve(target.channel)) {
                    is TwitchResolution.Live -> {
                        clearOffline(target.id)
                        consecutiveFailures.remove(target.id)
                        ensureUrl(target.id, res.playbackUrl, currentUrl)
                        TileLiveInfo(live = true, viewerCount = res.viewerCount, startEpochMs = res.startEpochMs)
                    }
                    TwitchResolution.Offline -> {
                        consecutiveFailures.remove(target.id)
                        clearUrl(target.id, currentUrl)
                        OFFLINE
                    }
                    is TwitchResolution.Failed -> failureResult(target.id, currentUrl)
                }
            MonitoredPlatform.YOUTUBE -> {
                val apiKey = youtubeKeys?.youtubeApiKey?.first() ?: ""
                when (val res = youtubeResolver.resolve(target.channel, apiKey, YOUTUBE_INFO_CACHE_COALESCE_WINDOW_MS)) {
                    is YouTubeResolution.Live -> {
                        clearOffline(target.id)
                        consecutiveFailures.remove(target.id)
                        val embedUrl = YouTubeChannelResolver.embedUrl(res.videoId)
                        if (embedUrl != currentUrl) writeUrl(target.id, embedUrl)
                        TileLiveInfo(true, res.viewerCount, res.startEpochMs, embedUrl)
                    }
                    YouTubeResolution.Offline -> {
                        consecutiveFailures.remove(target.id)
                        clearUrl(target.id, currentUrl)
                        OFFLINE
                    }
                    is YouTubeResolution.Failed -> failureResult(target.id, currentUrl)
                }
            }
            MonitoredPlatform.RUMBLE -> {
                val apiUrl = prefs.rumbleApiUrl.first()
                if (apiUrl.isBlank()) return UNKNOWN
                val fetch = fetchRumbleBody(apiUrl)
                // The API URL may have been changed or cleared while the fetch ran.
                if (apiUrl != prefs.rumbleApiUrl.first()) return UNKNOWN
                val success =
                    when (fetch) {
                        is RumbleFetch.Success -> fetch
                        is RumbleFetch.Failure -> return rumbleFailureResult(target.id, fetch.kind)
                    }
                // Parsing a body of up to 2 MiB runs on Default, off the collecting thread.
                val (name, status) = withContext(Dispatchers.Default) { parseRumbleNameAndStatus(success) }
                // Checked again after parsing, which also suspends. On a changed URL neither the
                // failure tally nor the label is touched.
                if (apiUrl != prefs.rumbleApiUrl.first()) return UNKNOWN
                // A body that parses without a status counts as an UNKNOWN-kind failure, the same
                // as a failed fetch.
                if (status == null) return rumbleFailureResult(target.id, RumbleFailureKind.UNKNOWN)
                consecutiveFailures.remove(target.id)
                // A good status resets both the streak and the accumulated failure kind.
                rumbleFailureKinds.remove(target.id)
                // This takes rumbleMutex, so the probe waits behind any add, update or remove in
                // progress.
                if (name != null) maybeWriteRumbleLabel(target.id, apiUrl, name)
                rumbleTileInfo(status)
            }
            // CUSTOM entries are never probed, and their url is never rewritten.
            MonitoredPlatform.CUSTOM -> UNKNOWN
        }
    }

    /** Reads the Rumble API response, refusing bodies larger than [MAX_RUMBLE_BYTES]. */
    private suspend fun fetchRumbleBody(apiUrl: String): RumbleFetch =
        withContext(Dispatchers.IO) {
            try {
                httpClient.newCall(Request.Builder().url(apiUrl).build()).execute().use { response ->
                    val body = response.body
                    // A non-2xx status or a missing body is treated as the same UNKNOWN failure as
                    // a network error.
                    if (!response.isSuccessful || body == null) {
                        RumbleFetch.Failure(RumbleFailureKind.UNKNOWN)
                    } else {
                        val source = body.source()
                        // Okio's request(n) returns true only once at least n bytes are buffered,
                        // so asking for one byte past the cap shows the body is too large. With
                        // the 2 MiB cap that is 2,097,153 bytes. A false return means the source
                        // ran out first.
                        if (source.request(MAX_RUMBLE_BYTES + 1)) {
                            RumbleFetch.Failure(RumbleFailureKind.UNKNOWN)
                        } else {
                            // After request returned false the whole body is already in the
                            // buffer, so reading the buffer gets all of it.
                            RumbleFetch.Success(source.buffer.readUtf8())
                        }
                    }
                }
            } catch (e: IOException) {
                // OkHttp reports the 15 s call timeout as an InterruptedIOException, so timeouts
                // land here too. Only IOException is caught.
                RumbleFetch.Failure(RumbleFailureKind.UNKNOWN)
            }
        }

    private fun rumbleFailureResult(
        id: String,
        kind: RumbleFailureKind,
    ): TileLiveInfo {
        // Keeps the most severe kind seen during this outage. rumbleTileFailureResult turns that
        // kind and the streak into the tile and the new count, and both are stored back.
        val accumulated = accumulatedRumbleFailureKind(rumbleFailureKinds[id], kind)
        val (info, failures) = rumbleTileFailureResult(consecutiveFailures[id] ?: 0, STATUS_FAIL_DECAY, accumulated)
        consecutiveFailures[id] = failures
        rumbleFailureKinds[id] = accumulated
        return info
    }

    private fun ensureUrl(
        id: String,
        fresh: String,
        current: String,
    ) {
        val write = ensureUrlWrite(current, fresh)
        if (write != null) writeUrl(id, write)
    }

    private fun clearUrl(
        id: String,
        current: String,
    ) {
        val write = clearUrlWrite(current)
        if (write != null) writeUrl(id, write)
    }

    private fun writeUrl(
        id: String,
        url: String,
    ) {
        // Fire-and-forget and id-targeted, so a removed entry leaves the list unchanged. Callers
        // pass only changed urls, either through the helpers or after an explicit comparison.
        viewModelScope.launch {
            store.mutate { list -> list.map { if (it.id == id) it.copy(url = url) else it } }
        }
    }

    private fun failureResult(
        id: String,
        currentUrl: String,
    ): TileLiveInfo {
        // The counter increments before the check, so the first failure is judged as 1. Until
        // failureStreakDecayed accepts the streak, the tile reads as undetermined and the url is
        // kept. Once it does, the url is cleared and the tile reads as offline.
        val failures = (consecutiveFailures[id] ?: 0) + 1
        consecutiveFailures[id] = failures
        if (failureStreakDecayed(failures, STATUS_FAIL_DECAY)) {
            clearUrl(id, currentUrl)
            return OFFLINE
        }
        return UNKNOWN
    }

    /**
     * Renames the Rumble entry to the outlet [name] when its label differs, as long as
     * the API URL is still [apiUrl]. Failures are swallowed; cancellation is not.
     */
    internal suspend fun maybeWriteRumbleLabel(
        id: String,
        apiUrl: String,
        name: String,
    ) {
        runCatching {
            rumbleMutex.withLock {
                // Re-checked under the lock because updateOrAddRumble resets the label on a URL
                // change. This check stops a name learned from the old URL from overwriting that
                // reset.
                if (apiUrl == prefs.rumbleApiUrl.first()) {
                    val currentLabel = freshStreams().firstOrNull { it.id == id }?.label ?: ""
                    if (name != currentLabel) {
                        store.mutate { list -> list.map { if (it.id == id) it.copy(label = name) else it } }
                    }
                }
            }
        }.onFailure { if (it is CancellationException) throw it }
    }

    private val _addState = MutableStateFlow<AddState>(AddState.Idle)

    /** Progress of an in-flight or completed add, for the dialog UI. */
    val addState: StateFlow<AddState> = _addState.asStateFlow()

    /** Progress state for an in-flight add: Idle → Resolving → Result. */
    sealed interface AddState {
        /** No add is in progress. */
        data object Idle : AddState

        /** A resolve call is in flight. */
        data object Resolving : AddState

        /** Completed; the outcome is carried here for the dialog to collapse. */
        data class Result(
            val outcome: AddOutcome,
        ) : AddState
    }

    /** Result of fetching the Rumble API body. */
    internal sealed interface RumbleFetch {
        data class Failure(
            val kind: RumbleFailureKind,
        ) : RumbleFetch

        data class Success(
            val body: String,
        ) : RumbleFetch
    }

    /**
     * Adds a Kick channel. Offline channels are kept (not rejected) so they switch in
     * the moment they go live.
     */
    suspend fun addKickChannel(rawChannel: String): AddOutcome {
        // "  @Foo " becomes "foo". The resolver still receives rawChannel; only the stored key and
        // the dedup check use the normalized name.
        val name = rawChannel.trim().lowercase().removePrefix("@")
        val current = freshStreams()
        // Checked before the network resolve so a full grid fails fast; addPlatformEntry checks
        // again inside the write.
        if (!MonitoredStreams.canAdd(current)) return AddOutcome.AtCap
        if (current.any { it.platform == MonitoredPlatform.KICK && it.channel == name }) {
            return AddOutcome.Error("You're already monitoring “$name”.")
        }
        return when (val res = kickResolver.resolve(rawChannel)) {
            is KickResolution.Live -> addPlatformEntry(MonitoredPlatform.KICK, name, res.playbackUrl)
            // Offline channels are stored with an empty url; the poll writes the playback url once
            // the channel goes live.
            KickResolution.Offline -> addPlatformEntry(MonitoredPlatform.KICK, name, "")
            is KickResolution.Failed -> AddOutcome.Error(res.reason)
        }
    }

    /** Like [addKickChannel], but an already monitored channel counts as added. */
    suspend fun importKickChannel(rawChannel: String): AddOutcome {
        // An already-monitored channel returns Added before any cap check, so re-importing an
        // existing list succeeds even at the cap.
        val name = rawChannel.trim().lowercase().removePrefix("@")
        if (freshStreams().any { it.platform == MonitoredPlatform.KICK && it.channel == name }) {
            return AddOutcome.Added
        }
        return addKickChannel(rawChannel)
    }

    /** Twitch twin of [addKickChannel]: offline adds are kept so they switch in when live. */
    suspend fun addTwitchChannel(rawChannel: String): AddOutcome {
        // Also drops a leading "#", so "@#Foo" becomes "foo".
        val name = rawChannel.trim().lowercase().removePrefix("@").removePrefix("#")
        val current = freshStreams()
        if (!MonitoredStreams.canAdd(current)) return AddOutcome.AtCap
        if (current.any { it.platform == MonitoredPlatform.TWITCH && it.channel == name }) {
            return AddOutcome.Error("You're already monitoring “$name”.")
        }
        return when (val res = twitchResolver.resolve(rawChannel)) {
            is TwitchResolution.Live -> addPlatformEntry(MonitoredPlatform.TWITCH, name, res.playbackUrl)
            TwitchResolution.Offline -> addPlatformEntry(MonitoredPlatform.TWITCH, name, "")
            is TwitchResolution.Failed -> AddOutcome.Error(res.reason)
        }
    }

    /** Like [addTwitchChannel], but an already monitored channel counts as added. */
    suspend fun importTwitchChannel(rawChannel: String): AddOutcome {
        val name = rawChannel.trim().lowercase().removePrefix("@").removePrefix("#")
        if (freshStreams().any { it.platform == MonitoredPlatform.TWITCH && it.channel == name }) {
            return AddOutcome.Added
        }
        return addTwitchChannel(rawChannel)
    }

    /** YouTube twin of [addKickChannel]; handles are compared case-insensitively. */
    suspend fun addYouTubeChannel(rawChannel: String): AddOutcome {
        // Case is kept, so the stored channel matches what was typed; the dedup check below
        // ignores case instead.
        val handle = rawChannel.trim().removePrefix("@")
        val current = freshStreams()
        if (!MonitoredStreams.canAdd(current)) return AddOutcome.AtCap
        if (current.any { it.platform == MonitoredPlatform.YOUTUBE && it.channel.equals(handle, ignoreCase = true) }) {
            return AddOutcome.Error("You're already monitoring “@$handle”.")
        }
        return when (val res = youtubeResolver.resolve(rawChannel)) {
            is YouTubeResolution.Live ->
                addPlatformEntry(MonitoredPlatform.YOUTUBE, handle, YouTubeChannelResolver.embedUrl(res.videoId))
            YouTubeResolution.Offline -> addPlatformEntry(MonitoredPlatform.YOUTUBE, handle, "")
            is YouTubeResolution.Failed -> AddOutcome.Error(res.reason)
        }
    }

    /**
     * Shared tail of the platform add paths: append a platform entry unless the grid
     * is full or the target is already monitored (case-insensitive channel key).
     * Reports Added only when the entry was actually written.
     */
    private suspend fun addPlatformEntry(
        platform: MonitoredPlatform,
        channel: String,
        url: String,
        label: String = channel,
    ): AddOutcome {
        // The id is a random UUID, so two adds never share one; dedup relies on platform and
        // channel instead.
        val entry = MonitoredStream(id = UUID.randomUUID().toString(), url = url, label = label, platform = platform, channel = channel)
        // Set inside the mutate lambda, so the outcome reflects the list the write actually saw
        // rather than the earlier pre-check.
        var added = false
        store.mutate { current ->
            when {
                !MonitoredStreams.canAdd(current) -> current
                current.any { it.platform == platform && it.channel.equals(channel, ignoreCase = true) } -> current
                else -> {
                    added = true
                    current + entry
                }
            }
        }
        // Both rejections inside mutate return AtCap: the cap, and a duplicate written by a
        // concurrent add.
        return if (added) AddOutcome.Added else AddOutcome.AtCap
    }

    /**
     * A custom (pasted) entry. [rawUrl] is validated to http/https. Returns false
     * when already at the cap, the URL is invalid, or this exact URL is already
     * monitored.
     *
     * The cap-check runs on the in-memory [streams] snapshot (synchronous Boolean UI
     * return), but the actual write is routed through [store.mutate] inside
     * `viewModelScope.launch`, which re-checks [MonitoredStreams.canAdd] against the
     * loaded value — so a concurrent write that raises the total can never push this
     * add past the cap.
     */
    fun addCustomUrl(
        rawUrl: String,
        label: String,
    ): Boolean {
        val url = MonitoredStreams.normalizeUrl(rawUrl) ?: return false
        val snapshot = streams.value
        if (!MonitoredStreams.canAdd(snapshot)) return false
        // Exact-URL dedup guard on the in-memory snapshot.
        if (snapshot.any { it.url == url }) return false
        val entry =
            MonitoredStream(
                id = UUID.randomUUID().toString(),
                url = url,
                label = label.trim(),
                platform = MonitoredPlatform.CUSTOM,
                channel = "",
            )
        // The write lands after this function returns, and the re-check inside mutate can still
        // drop it. So true means only that the pre-checks passed.
        viewModelScope.launch {
            store.mutate { current ->
                // Re-check cap AND exact-URL dedup against the loaded value: the list
                // may have changed between the guards above and the write landing.
                if (!MonitoredStreams.canAdd(current) || current.any { it.url == url }) {
                    current
                } else {
                    current + entry
                }
            }
        }
        return true
    }

    /**
     * Manually re-check a stream RIGHT NOW (the tile's Reconnect action) instead of
     * waiting for its poll cycle, refreshing the stream's url when it changed.
     * CUSTOM and Rumble are skipped. Debounced per id so rapid taps can't spam the
     * resolvers.
     */
    fun reresolve(id: String) {
        val now = System.currentTimeMillis()
        val last = lastReresolveMs[id]
        if (last != null && now - last < RERESOLVE_COOLDOWN_MS) return
        // Stamped before the launch, so a tap uses up the cooldown even when the stream is gone,
        // skipped or fails. Example: taps at 0 s and 10 s send one request (10,000 < 15,000), and
        // a tap at 15 s sends another.
        lastReresolveMs[id] = now
        viewModelScope.launch {
            // Read from the cached list; an id not found there does nothing.
            val stream = streams.value.firstOrNull { it.id == id } ?: return@launch
            when (stream.platform) {
                MonitoredPlatform.KICK -> {
                    when (val res = kickResolver.resolve(stream.channel)) {
                        is KickResolution.Live -> {
                            consecutiveFailures.remove(id)
                            clearOffline(id)
                            if (res.playbackUrl != stream.url) writeUrl(id, res.playbackUrl)
                        }
                        KickResolution.Offline -> {
                            consecutiveFailures.remove(id)
                            // Marks the tile offline at once instead of waiting for a poll. The
                            // mark is lifted only by a Live result, from a poll or a later
                            // re-resolve, or by removal.
                            markOffline(id)
                            clearUrl(id, stream.url)
                        }
                        // Transient failure (429/5xx/network): leave the slot untouched.
                        is KickResolution.Failed -> {}
                    }
                }
                MonitoredPlatform.TWITCH -> {
                    when (val res = twitchResolver.resolve(stream.channel)) {
                        is TwitchResolution.Live -> {
                            consecutiveFailures.remove(id)
                            clearOffline(id)
                            if (res.playbackUrl != stream.url) writeUrl(id, res.playbackUrl)
                        }
                        TwitchResolution.Offline -> {
                            consecutiveFailures.remove(id)
                            markOffline(id)
                            clearUrl(id, stream.url)
                        }
                        // Transient failure: leave the slot untouched, like Kick.
                        is TwitchResolution.Failed -> {}
                    }
                }
                MonitoredPlatform.YOUTUBE -> {
                    when (val res = youtubeResolver.resolve(stream.channel)) {
                        is YouTubeResolution.Live -> {
                            consecutiveFailures.remove(id)
                            clearOffline(id)
                            val embedUrl = YouTubeChannelResolver.embedUrl(res.videoId)
                            if (embedUrl != stream.url) writeUrl(id, embedUrl)
                        }
                        YouTubeResolution.Offline -> {
                            consecutiveFailures.remove(id)
                            markOffline(id)
                            clearUrl(id, stream.url)
                        }
                        // Transient failure: leave the slot untouched, like Kick/Twitch.
                        is YouTubeResolution.Failed -> {}
                    }
                }
                // Skipped, but the cooldown was still stamped.
                MonitoredPlatform.RUMBLE, MonitoredPlatform.CUSTOM -> {}
            }
        }
    }

    /**
     * Adds the single Rumble entry for the provider's Live Stream API URL. The entry
     * is inserted immediately with label "Rumble" and an empty url; the poll cycle
     * fills it in, so a blocked Rumble fetch can never strand the user in the wizard.
     */
    suspend fun addRumble(rawUrl: String): AddOutcome = rumbleMutex.withLock { addRumbleLocked(rawUrl) }

    /**
     * The caller must hold rumbleMutex. kotlinx Mutex is not reentrant, so updateOrAddRumble calls
     * this directly; calling addRumble from inside the lock would suspend forever.
     */
    private suspend fun addRumbleLocked(rawUrl: String): AddOutcome {
        val url =
            MonitoredStreams.normalizeUrl(rawUrl)
                ?: return AddOutcome.Error("Enter your Rumble Live Stream API URL (must start with https://).")
        // Cap + existing-entry checks run on a FRESH read of the persisted list — the
        // lifecycle-cached [streams] can lag a just-removed Rumble and would reject a re-add.
        val current = freshStreams()
        if (!MonitoredStreams.canAdd(current)) return AddOutcome.AtCap
        if (current.any { it.platform == MonitoredPlatform.RUMBLE }) {
            return AddOutcome.Error("You're already monitoring Rumble.")
        }
        // Label "Rumble" is replaced by the outlet name once the poll resolves it
        // (see maybeWriteRumbleLabel). The API URL is stored only after the entry is.
        val outcome = addPlatformEntry(MonitoredPlatform.RUMBLE, RUMBLE_CHANNEL_SENTINEL, "", label = "Rumble")
        // The URL is stored only when the entry was written, so a rejected add leaves prefs
        // untouched. Between the two writes the poll sees a Rumble target with a blank URL and
        // reports it as undetermined.
        if (outcome == AddOutcome.Added) prefs.setRumbleApiUrl(url)
        return outcome
    }

    /**
     * Adds the Rumble entry, or, when one already exists, points it at a new API URL.
     * A changed URL resets the entry's label and its failure tally. Runs under
     * [rumbleMutex], re-reading the entry inside the lock.
     */
    suspend fun updateOrAddRumble(rawUrl: String): AddOutcome {
        // The lock is held across the whole read, decide and write sequence, so a concurrent
        // Rumble add or remove cannot interleave.
        return rumbleMutex.withLock {
            val current = freshStreams().firstOrNull { it.platform == MonitoredPlatform.RUMBLE }
            if (current == null) {
                // Nothing in the store: a plain add.
                return@withLock addRumbleLocked(rawUrl)
            }
            val url =
                MonitoredStreams.normalizeUrl(rawUrl)
                    ?: return@withLock AddOutcome.Error("Enter your Rumble Live Stream API URL (must start with https://).")
            // Compared against the stored URL. The stored URL is rewritten below either way, and
            // the result is Added either way.
            if (url != prefs.rumbleApiUrl.first()) {
                // A changed API URL reverts the label so the outlet name is learned again
                // from the new URL; a same-URL re-save leaves the entry untouched.
                store.mutate { list ->
                    list.map {
                        // Matches by platform, not id; dedup keeps at most one Rumble entry.
                        if (it.platform == MonitoredPlatform.RUMBLE) it.copy(label = "Rumble") else it
                    }
                }
                // Drop any stale failure tally too, so the fresh URL gets a clean strike budget.
                consecutiveFailures.remove(current.id)
                rumbleFailureKinds.remove(current.id)
            }
            prefs.setRumbleApiUrl(url)
            AddOutcome.Added
        }
    }

    /**
     * Runs a user-initiated add/import with progress + an outcome:
     * flips [addState] to Resolving, awaits [action], then publishes the Result
     * for the dialog to render/collapse. Guarded against re-entrancy while a
     * resolve is already in flight.
     */
    fun submitAdd(action: suspend () -> AddOutcome) {
        // Only a Resolving state blocks a new submit; a Result still on screen is replaced by it.
        if (_addState.value == AddState.Resolving) return
        _addState.value = AddState.Resolving
        viewModelScope.launch {
            val outcome = action()
            _addState.value = AddState.Result(outcome)
        }
    }

    /** Returns to Idle once the add UI has been fully dismissed (clears a Result). */
    fun clearAddState() {
        // The in-flight action is not cancelled; if one is running, its Result still replaces this
        // Idle.
        _addState.value = AddState.Idle
    }

    /**
     * The per-id maps are cleared synchronously. The store removal runs later under rumbleMutex,
     * so it waits behind any Rumble add, update or label write.
     */
    fun removeStream(id: String) {
        // Drop transient per-id state for the removed stream — these maps are
        // otherwise keyed by id and would only ever grow.
        lastReresolveMs.remove(id)
        consecutiveFailures.remove(id)
        rumbleFailureKinds.remove(id)
        clearOffline(id)
        viewModelScope.launch {
            // Under the same lock as the Rumble add, so the API URL clear cannot land
            // between the add's store and prefs writes. The API URL is cleared only
            // when THIS entry is Rumble, decided from a fresh read.
            rumbleMutex.withLock {
                // Read before the removal, because afterwards the entry is gone and its platform
                // can no longer be known.
                val removedWasRumble =
                    freshStreams().firstOrNull { it.id == id }?.platform == MonitoredPlatform.RUMBLE
                // id-targeted: removes exactly this entry whatever the list has become.
                store.mutate { MonitoredStreams.withRemoved(it, id) }
                // Cleared after the store write and inside the lock, so an add waiting on the lock
                // sees both changes together.
                if (removedWasRumble) prefs.setRumbleApiUrl("")
            }
        }
    }

    override fun onCleared() {
        super.onCleared()
        // Only the client built here is shut down; videoInfoClient may be the application-wide
        // one.
        httpClient.shutdownOffMainThread()
    }

    private companion object {
        /** Min gap between manual re-resolves for the same stream (Reconnect debounce). */
        const val RERESOLVE_COOLDOWN_MS = 15_000L

        /** Period between live-state polls. */
        const val POLL_INTERVAL_MS = 30_000L

        /** Consecutive failed probes before a stream's player url is cleared and it
         * reads as offline. */
        const val STATUS_FAIL_DECAY = 3

        /** Hard cap on the Rumble fetch body, checked before parsing. */
        const val MAX_RUMBLE_BYTES = 2L * 1024 * 1024

        /**
         * Fixed `channel` key of the Rumble entry. Dedup by `(platform, channel)` then
         * keeps Rumble to at most one entry.
         */
        const val RUMBLE_CHANNEL_SENTINEL = "rumble"

        /** Tile states for a confirmed-offline and an undetermined stream. */
        val OFFLINE = TileLiveInfo(live = false, viewerCount = null, startEpochMs = null)
        /**
         * live = null means undetermined, as opposed to OFFLINE's false.
         */
        val UNKNOWN = TileLiveInfo(live = null, viewerCount = null, startEpochMs = null)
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
