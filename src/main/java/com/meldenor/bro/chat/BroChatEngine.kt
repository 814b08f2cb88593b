package com.meldenor.bro.chat

import android.app.Application
import android.util.Log
import com.meldenor.bro.BroPrefsStore
import com.meldenor.bro.preview.MonitoredPlatform
import com.meldenor.bro.preview.MonitoredStream
import com.meldenor.bro.preview.MonitoredStreamStore
import com.meldenor.bro.preview.YouTubeChannelResolver
import com.meldenor.bro.preview.YouTubeResolution
import com.meldenor.bro.preview.YouTubeVideoInfoClient
import com.meldenor.bro.preview.hasResolvedSocketChat
import com.meldenor.stream.core.chat.ChatMessage
import com.meldenor.stream.core.chat.ChatPlatform
import com.meldenor.stream.core.chat.ChatStatus
import com.meldenor.stream.core.chat.ChatTextSize
import com.meldenor.stream.core.chat.RumbleFailureKind
import com.meldenor.stream.core.chat.SubscriberBadgeTier
import com.meldenor.stream.core.chat.ThirdPartyEmote
import com.meldenor.stream.core.chat.ThirdPartyEmoteCache
import com.meldenor.stream.core.chat.capChatRetention
import com.meldenor.stream.core.chat.extractYouTubeVideoId
import com.meldenor.stream.core.chat.parseRumbleChat
import com.meldenor.stream.core.chat.withThirdPartyEmotesCached
import com.meldenor.stream.core.chatclient.CHAT_WS_PING_INTERVAL_SEC
import com.meldenor.stream.core.chatclient.ChatConnectionEvent
import com.meldenor.stream.core.chatclient.KickChatConnector
import com.meldenor.stream.core.chatclient.ThirdPartyEmoteFetcher
import com.meldenor.stream.core.chatclient.TwitchChatConnector
import com.meldenor.stream.core.chatclient.retryResolve
import java.security.MessageDigest
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicLong
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.channelFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update
import okhttp3.OkHttpClient

/**
 * Pure decision for stamping the Rumble history divider. Returns
 * `(divider to-stamp, pending')`: a non-null first element means "stamp this
 * divider next"; `pending'` is the new value of the pending flag.
 *
 *   - `fetchSucceeded = false`: leave the flag as it was, stamp nothing.
 *   - `fetchSucceeded = true`: the flag is always cleared; the divider is
 *     stamped only when the flag was still set and the window is non-empty.
 */
internal fun rumbleDividerToStamp(
    pending: Boolean,
    fetchSucceeded: Boolean,
    windowEmpty: Boolean,
    divider: ChatMessage,
): Pair<ChatMessage?, Boolean> = when {
    // A failed poll keeps the flag as it was, so a later successful poll can still stamp the
    // divider.
    !fetchSucceeded -> null to pending          // transient incomplete poll
    !pending -> null to false                   // one-shot: already stamped (or consumed)
    // An empty first window clears the flag, so this divider is never stamped later.
    windowEmpty -> null to false                // consume flag, emit nothing
    else -> divider to false                    // stamp on first window
}

/**
 * Pure decision of what to publish for one polled Rumble bucket.
 *
 * [rawWindowEmpty] tells whether the poll saw no comments at all; it defaults
 * to [window] emptiness.
 *
 * Disposition:
 *   - !fetchSucceeded: leave [existing] intact.
 *   - rawWindowEmpty: drop the bucket (emptyList).
 *   - otherwise: merge [window] into [existing]; if a [divider] is given and no
 *     divider is present yet, stamp it at the newest timestamp, re-sort and cap.
 */
internal fun rumbleBucketAfterPoll(
    existing: List<ChatMessage>,
    fetchSucceeded: Boolean,
    window: List<ChatMessage>,
    cap: Int,
    divider: ChatMessage? = null,
    rawWindowEmpty: Boolean = window.isEmpty(),
): List<ChatMessage> = when {
    !fetchSucceeded -> existing
    // An empty poll clears the whole bucket, including older lines. A failed poll, handled above,
    // keeps them.
    rawWindowEmpty -> emptyList()
    else -> {
        val merged = mergeRumbleWindow(existing, window, cap)
        // A bucket holds at most one divider, so later polls that pass a divider add nothing.
        if (divider != null && merged.none { it.isDivider }) {
            val anchor = merged.mapNotNull { it.epochMs }.maxOrNull()
            // Stamping at the newest time puts the divider after the latest line. For example,
            // with times 100 and 200 it gets 200, and the stable sort keeps it after the 200 line
            // because it is appended last. With no timestamps it keeps its own epochMs.
            val stamped = if (anchor != null) divider.copy(epochMs = anchor) else divider
            capChatRetention((merged + stamped).sortedBy { it.epochMs ?: Long.MAX_VALUE }, cap)
        } else {
            merged
        }
    }
}

/**
 * Append one chat message to a per-tab bucket, capped at [cap] entries —
 * de-duped by platform and id: a line already present is not appended again.
 */
internal fun appendChatLine(
    existing: List<ChatMessage>,
    line: ChatMessage,
    cap: Int,
): List<ChatMessage> {
    // A duplicate returns the bucket unchanged and is not capped again.
    if (existing.any { it.platform == line.platform && it.id == line.id }) return existing
    return capChatRetention(existing + line, cap)
}

/**
 * Append a batch of chat entries (messages and/or the splice divider) to one
 * per-tab bucket, one at a time through [appendChatLine].
 */
internal fun appendChatLines(
    existing: List<ChatMessage>,
    lines: List<ChatMessage>,
    cap: Int,
): List<ChatMessage> =
    lines.fold(existing) { acc, line -> appendChatLine(acc, line, cap) }

/**
 * Merge one polled Rumble window into the bucket: de-dupe by id (first
 * occurrence wins), sort chronologically (lines without a timestamp last),
 * then cap to [cap].
 */
internal fun mergeRumbleWindow(
    existing: List<ChatMessage>,
    window: List<ChatMessage>,
    cap: Int,
): List<ChatMessage> =
    capChatRetention(
        (existing + window).distinctBy { it.id }
            .sortedBy { it.epochMs ?: Long.MAX_VALUE },
        cap,
    )

/**
 * Splice a fetched Rumble [history] backscroll in ABOVE the [existing] bucket,
 * with [divider] in between, stamped at [history]'s newest timestamp. De-dupes
 * by divider flag, platform and id, then caps to [cap].
 */
internal fun spliceHistory(
    history: List<ChatMessage>,
    divider: ChatMessage,
    existing: List<ChatMessage>,
    cap: Int,
): List<ChatMessage> {
    // An empty or untimestamped history leaves the divider at its own epochMs. Order here comes
    // from position, not sorting.
    val anchor = history.mapNotNull { it.epochMs }.maxOrNull()
    val stamped = if (anchor != null) divider.copy(epochMs = anchor) else divider
    // The first occurrence wins, so a history copy replaces a duplicate in existing. The divider
    // flag in the key stops a message that shares the divider's id from displacing it.
    return capChatRetention(
        (history + stamped + existing)
            .distinctBy { Triple(it.isDivider, it.platform, it.id) },
        cap,
    )
}

class BroChatEngine(
    private val app: Application,
    videoInfoClient: YouTubeVideoInfoClient,
) {
    /**
     * SupervisorJob keeps one failing child coroutine from cancelling the others.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    private val store = MonitoredStreamStore(app)
    private val prefs = BroPrefsStore(app)
    internal val chatBufferStore = ChatBufferStore(app)

    internal val bufferHydrated = MutableStateFlow(false)

    /**
     * This is kept eagerly, so .value is current for the fingerprint written by the persister.
     */
    private val rumbleApiUrl: StateFlow<String> =
        prefs.rumbleApiUrl.stateIn(scope, SharingStarted.Eagerly, "")

    // Chat sockets are long-lived: ping every 20s and never time out on reads.
    private val client = OkHttpClient.Builder()
        .pingInterval(CHAT_WS_PING_INTERVAL_SEC, TimeUnit.SECONDS)
        .readTimeout(0, TimeUnit.SECONDS)
        .build()
    private val kick = KickChatConnector(client)
    private val twitch = TwitchChatConnector(client)
    internal val thirdPartyEmoteFetcher = ThirdPartyEmoteFetcher(client)

    /**
     * Client for one-shot fetches (Rumble chat, YouTube). Shares the base [client]'s pool/dispatcher,
     * but the base client has `readTimeout(0)`, so each call is capped at 15s here.
     */
    internal val oneShotHttp = client.newBuilder()
        .callTimeout(15, TimeUnit.SECONDS)
        .build()
    private val youtube = YouTubeChatPoller(oneShotHttp, videoInfoClient)
    private val youtubeChannelResolver = YouTubeChannelResolver(oneShotHttp, videoInfoClient)

    /** Monotonic seed for history divider ids, so every divider gets a unique id. */
    private val dividerSeq = AtomicLong(0L)

    /* ---- display settings, mirrored from BroPrefsStore ---- */
    val textSize: StateFlow<ChatTextSize> = prefs.chatTextSize
        .stateIn(scope, SharingStarted.WhileSubscribed(5_000), ChatTextSize.MEDIUM)
    val showTimestamps: StateFlow<Boolean> = prefs.chatTimestamps
        .stateIn(scope, SharingStarted.WhileSubscribed(5_000), true)
    val emoteImages: StateFlow<Boolean> = prefs.chatEmoteImages
        .stateIn(scope, SharingStarted.WhileSubscribed(5_000), true)
    /* ---- per-message content filters ---- */
    val hideEmotes: StateFlow<Boolean> = prefs.chatHideEmotes
        .stateIn(scope, SharingStarted.WhileSubscribed(5_000), false)
    val hideBots: StateFlow<Boolean> = prefs.chatHideBots
        .stateIn(scope, SharingStarted.WhileSubscribed(5_000), false)
    val hideEmojis: StateFlow<Boolean> = prefs.chatHideEmojis
        .stateIn(scope, SharingStarted.WhileSubscribed(5_000), false)
    val showBadges: StateFlow<Boolean> = prefs.chatShowBadges
        .stateIn(scope, SharingStarted.WhileSubscribed(5_000), true)
    private val thirdPartyEmotesEnabled: StateFlow<Boolean> = prefs.chatThirdPartyEmotes
        .stateIn(scope, SharingStarted.WhileSubscribed(5_000), true)
    val hideCommands: StateFlow<Boolean> = prefs.chatHideCommands
        .stateIn(scope, SharingStarted.WhileSubscribed(5_000), false)
    val cascadeAnimation: StateFlow<Boolean> = prefs.chatCascadeAnimation
        .stateIn(scope, SharingStarted.WhileSubscribed(5_000), true)

    /* ---- text-to-speech of chat ---- */
    val ttsEnabled: StateFlow<Boolean> = prefs.chatTtsEnabled
        .stateIn(scope, SharingStarted.WhileSubscribed(5_000), false)
    val ttsSkipBots: StateFlow<Boolean> = prefs.chatTtsSkipBots
        .stateIn(scope, SharingStarted.WhileSubscribed(5_000), true)
    val ttsSkipEmotes: StateFlow<Boolean> = prefs.chatTtsSkipEmotes
        .stateIn(scope, SharingStarted.WhileSubscribed(5_000), true)
    val ttsAnnounceSender: StateFlow<Boolean> = prefs.chatTtsAnnounceSender
        .stateIn(scope, SharingStarted.WhileSubscribed(5_000), false)
    val ttsSkipCommands: StateFlow<Boolean> = prefs.chatTtsSkipCommands
        .stateIn(scope, SharingStarted.WhileSubscribed(5_000), true)
    val ttsSkipEmojis: StateFlow<Boolean> = prefs.chatTtsSkipEmojis
        .stateIn(scope, SharingStarted.WhileSubscribed(5_000), true)
    val ttsVoiceName: StateFlow<String> = prefs.chatTtsVoiceName
        .stateIn(scope, SharingStarted.Eagerly, "")
    val ttsRandomVoice: StateFlow<Boolean> = prefs.chatTtsRandomVoice
        .stateIn(scope, SharingStarted.Eagerly, false)

    /**
     * One tab per distinct socket chat source, plus a single Rumble tab while a Rumble stream is
     * monitored and a Rumble API URL is configured.
     */
    val tabs: StateFlow<List<ChatTab>> = combine(store.streams, prefs.rumbleApiUrl) { streams, rumbleUrl ->
        val socketTabs = streams
            .mapNotNull { it.chatSource() }
            .distinctBy { it.key }
            .map { ChatTab(it.key, it.channel, it.platform) }
        // Only the first Rumble stream is used, for the label. There is never more than one Rumble
        // tab.
        val rumbleStream = streams.firstOrNull { it.platform == MonitoredPlatform.RUMBLE }
        val rumbleLabel = rumbleStream?.label?.takeIf { it.isNotBlank() } ?: "Rumble"
        val rumbleTabs = if (rumbleUrl.isNotBlank() && rumbleStream != null) {
            listOf(ChatTab(RUMBLE_SOURCE_KEY, rumbleLabel, MonitoredPlatform.RUMBLE))
        } else {
            emptyList()
        }
        socketTabs + rumbleTabs
    }.distinctUntilChanged()
        .stateIn(scope, SharingStarted.WhileSubscribed(5_000), emptyList())

    /** Third-party emotes per source key (global sets merged with the channel's), keyed by emote code. */
    val thirdPartyEmotesBySource: StateFlow<Map<String, Map<String, ThirdPartyEmote>>> = channelFlow {
        val perKey = MutableStateFlow<Map<String, Map<String, ThirdPartyEmote>>>(emptyMap())
        launch { collectThirdPartyEmotes(perKey, this@channelFlow) }
        combine(tabs, thirdPartyEmotesEnabled, youtubeChannelIds) { tabs, enabled, youtubeIds ->
            selectTabsForEmotes(tabs, enabled, youtubeIds)
        }.distinctUntilChanged()
            .collect(ThirdPartyEmotesCollector(perKey, HashMap(), this, this@BroChatEngine))
        awaitClose { }
    }.stateIn(scope, SharingStarted.WhileSubscribed(5_000), emptyMap())

    internal val statusBySource = MutableStateFlow<Map<String, ChatStatus>>(emptyMap())
    internal val youtubeChannelIds = MutableStateFlow<Map<String, String>>(emptyMap())
    val chatStatusBySource: StateFlow<Map<String, ChatStatus>> = statusBySource

    /**
     * Chat lines per source key, seeded from the saved chat buffer and fed by one socket connection
     * per source, the Rumble poll lane and periodic persistence.
     */
    val messagesBySource: StateFlow<Map<String, List<ChatMessage>>> = channelFlow {
        // These reset on every fresh collection, such as a restart after the 5s WhileSubscribed
        // grace, because all connections are rebuilt from scratch.
        statusBySource.value = emptyMap()
        youtubeChannelIds.value = emptyMap()
        val snapshot = chatBufferStore.read()
        val perSource = MutableStateFlow<Map<String, List<ChatMessage>>>(snapshot.bySource)
        var hydrated = false
        launch {
            perSource.collect { bySource ->
                send(bySource)
                // bufferHydrated turns true only after the saved snapshot has been sent
                // downstream. It stays true for the engine's lifetime.
                if (!hydrated) {
                    hydrated = true
                    bufferHydrated.value = true
                }
            }
        }
        launch { persistBufferPeriodically(perSource) }
        launch { runRumbleChatLane(perSource, snapshot.rumbleUrlFingerprint) }
        launch { pollYouTubeVideoIds() }
        val connections = HashMap<String, Job>()
        store.streams
            .map { streams -> streams.mapNotNull { it.chatSource() }.distinctBy { it.key } }
            .distinctUntilChanged()
            // One connection per source, folding its events into perSource; see ChatSourceSyncCollector.
            .collect(ChatSourceSyncCollector(connections, perSource, this@BroChatEngine, this))
        awaitClose { }
    }.stateIn(scope, SharingStarted.WhileSubscribed(5_000), emptyMap())

    /** Whether the overlay is resumed, from [setResumed]. */
    private val resumedFlow = MutableStateFlow(false)

    /** Latched by [shutdownForExit]; cleared by the next `setResumed(true)`. */
    private val exitRequested = MutableStateFlow(false)

    /** Whether the monitor window is on screen, from [setMonitorVisible]. */
    private val monitorVisibleFlow = MutableStateFlow(false)

    // `null` until the pref has been read.
    private val backgroundChatEnabled: StateFlow<Boolean?> = prefs.backgroundChatEnabled
        .stateIn(scope, SharingStarted.Eagerly, null)

    /** Local Android text-to-speech for chat lines while [ttsEnabled]. */
    internal val chatTts = BroChatTts(app)

    /** Whether TTS may speak right now: resumed (or background chat on) and no exit requested. */
    private val ttsMayRun = combine(resumedFlow, backgroundChatEnabled, exitRequested) { r, b, exit ->
        (r || b == true) && !exit
    }

    /**
     * Per-source emote caches are kept across emissions and pruned to the sources still present.
     */
    private val ttsThirdPartyEmoteCaches = mutableMapOf<String, ThirdPartyEmoteCache>()
    /** Messages passed to TTS — [messagesBySource] with third-party emotes applied. */
    private val ttsBySourceWithEmotes = combine(messagesBySource, thirdPartyEmotesBySource) { bySource, emotes ->
        ttsThirdPartyEmoteCaches.keys.retainAll(bySource.keys)
        // With no emotes at all, the messages pass through unchanged.
        if (emotes.isEmpty()) return@combine bySource
        bySource.mapValues { (key, messages) ->
            val channelEmotes = emotes[key]
            if (channelEmotes.isNullOrEmpty()) {
                messages
            } else {
                val cache = ttsThirdPartyEmoteCaches.getOrPut(key) { ThirdPartyEmoteCache() }
                messages.withThirdPartyEmotesCached(channelEmotes, cache)
            }
        }
    }

    init {
        // Keeps the chat subscribed while background chat is on, so it runs without a visible collector.
        scope.launch {
            // Nothing starts until the pref has been read. collectLatest cancels the inner collect
            // when keepAlive turns false, which lets WhileSubscribed stop after 5s.
            combine(backgroundChatEnabled.filterNotNull(), exitRequested) { enabled, exit -> enabled && !exit }
                .collectLatest { keepAlive ->
                    if (keepAlive) messagesBySource.collect { }
                }
        }
        // Drops status, YouTube channel ids and saved chat buffers of sources that went away.
        scope.launch {
            var previousKeys = emptySet<String>()
            val staleBufferCleaner = StaleBufferCleaner(Ref.ObjectRef<Set<String>>().apply { element = emptySet() }, Ref.ObjectRef<Set<String>>().apply { element = emptySet() }, this@BroChatEngine)
            var previousYouTubeKeys = emptySet<String>()
            store.streams
                .map { streams -> streams.mapNotNull { it.chatSource() }.toSet() }
                .distinctUntilChanged()
                .collect { sources ->
                    val keys = sources.mapTo(HashSet()) { it.key }
                    val youTubeKeys = sources
                        .filter { it.platform == MonitoredPlatform.YOUTUBE }
                        .mapTo(HashSet()) { it.key }
                    // Only keys that vanished since the previous emission are removed, so statuses
                    // of still-present sources are kept.
                    val removed = previousKeys - keys
                    if (removed.isNotEmpty()) statusBySource.update { it - removed }
                    val removedYouTube = previousYouTubeKeys - youTubeKeys
                    if (removedYouTube.isNotEmpty()) youtubeChannelIds.update { it - removedYouTube }
                    previousKeys = keys
                    previousYouTubeKeys = youTubeKeys
                    staleBufferCleaner.emit(keys)
                }
        }
        // Clears the Rumble status, and its saved buffer, once the Rumble lane is switched off.
        scope.launch {
            var initialized = false
            val rumbleBufferCleaner = RumbleBufferCleaner(Ref.BooleanRef(), Ref.BooleanRef(), this@BroChatEngine)
            var wasActive = false
            combine(
                store.streams.map { streams -> streams.any { it.platform == MonitoredPlatform.RUMBLE } },
                rumbleApiUrl,
            ) { hasRumble, url -> hasRumble && url.isNotBlank() }
                .distinctUntilChanged()
                .collect { active ->
                    if (initialized && wasActive && !active) statusBySource.update { it - RUMBLE_SOURCE_KEY }
                    // The initial value is only recorded, so a startup emission of false removes
                    // nothing.
                    initialized = true
                    wasActive = active
                    rumbleBufferCleaner.emit(active)
                }
        }
        // Silences TTS as soon as it is disabled or may no longer run.
        scope.launch {
            combine(ttsEnabled, ttsMayRun) { enabled, mayRun -> enabled && mayRun }
                .distinctUntilChanged()
                .collect { active ->
                    if (!active) chatTts.stop()
                }
        }
        // Speaks lines that arrive while TTS is active; the backlog present on activation is skipped.
        scope.launch {
            var lastSpokenIds = emptyMap<String, String>()
            var primed = false
            combine(ttsEnabled, ttsMayRun) { enabled, mayRun -> enabled && mayRun }
                .distinctUntilChanged()
                .collectLatest { active ->
                    if (!active) {
                        // Resetting primed makes the next activation skip the backlog again, even
                        // though lastSpokenIds still holds old ids.
                        primed = false
                        return@collectLatest
                    }
                    combine(
                        ttsBySourceWithEmotes,
                        ttsSkipEmotes,
                        ttsSkipBots,
                        ttsAnnounceSender,
                        combine(ttsSkipCommands, ttsSkipEmojis) { commands, emojis -> commands to emojis },
                    ) { bySource, skipEmotes, skipBots, announceSender, (skipCommands, skipEmojis) ->
                        TtsSpeakInputs(bySource, skipEmotes, skipBots, announceSender, skipCommands, skipEmojis)
                    }.collect { inputs ->
                        if (primed) {
                            // Example: if "b" was the last id recorded for a source and the list
                            // is now [a, b, c, d], only c and d are spoken.
                            for ((key, messages) in inputs.bySourceWithEmotes) {
                                // A source with no recorded id is new since the last emission. Its
                                // lines are not spoken this round, only recorded as the new
                                // marker.
                                val lastId = lastSpokenIds[key] ?: continue
                                val index = messages.indexOfLast { it.id == lastId }
                                // If the recorded id was trimmed out by PER_CHANNEL_CAP, nothing
                                // is spoken for that source this round, and the marker moves to
                                // its newest line.
                                if (index < 0) continue
                                for (message in messages.drop(index + 1)) {
                                    chatTts.speak(
                                        message,
                                        inputs.skipEmotes,
                                        inputs.skipBots,
                                        inputs.announceSender,
                                        inputs.skipCommands,
                                        inputs.skipEmojis,
                                        ttsVoiceName.value,
                                        ttsRandomVoice.value,
                                    )
                                }
                            }
                        }
                        // The first emission after activation only records the newest id per
                        // source, so the backlog on screen is never read aloud.
                        primed = true
                        lastSpokenIds = inputs.bySourceWithEmotes
                            .mapNotNull { (key, messages) -> messages.lastOrNull()?.let { key to it.id } }
                            .toMap()
                    }
                }
        }
    }

    /**
     * A resolved chat source. For YouTube the connect target is the live [videoId]; for Kick/Twitch
     * it's simply the [channel]. The YouTube video id is part of the identity, so a changed video id
     * reads as a new source.
     */
    internal data class ChatSource(
        val platform: MonitoredPlatform,
        val channel: String,
        val videoId: String? = null,
    ) {
        /** Stable key for the source — includes the videoId for YouTube. */
        val key: String
            get() = if (platform == MonitoredPlatform.YOUTUBE) {
                "${platform.name}:$channel:$videoId"
            } else {
                "${platform.name}:$channel"
            }
    }

    /** The resolved chat source for a stream, or null if it can't contribute socket chat yet. */
    internal fun MonitoredStream.chatSource(): ChatSource? = when (platform) {
        MonitoredPlatform.KICK,
        MonitoredPlatform.TWITCH ->
            if (hasResolvedSocketChat()) ChatSource(platform, channel) else null
        MonitoredPlatform.YOUTUBE ->
            if (hasResolvedSocketChat()) ChatSource(platform, channel, extractYouTubeVideoId(url)) else null
        // Rumble chat is polled separately in [runRumbleChatLane].
        MonitoredPlatform.RUMBLE -> null
        MonitoredPlatform.CUSTOM -> null
    }

    internal fun connect(source: ChatSource): Flow<ChatConnectionEvent> = when (source.platform) {
        MonitoredPlatform.KICK -> kick.connect(source.channel)
        MonitoredPlatform.TWITCH -> twitch.connect(source.channel)
        // YouTube sources always come from chatSource, which sets videoId from the stream URL.
        MonitoredPlatform.YOUTUBE -> youtube.connect(source.videoId!!, prefs.youtubeApiKey)
        MonitoredPlatform.RUMBLE,
        MonitoredPlatform.CUSTOM -> flowOf()
    }

    internal suspend fun fetchChannelThirdPartyEmotes(
        platform: MonitoredPlatform,
        channel: String,
    ): List<ThirdPartyEmote> {
        val (provider, id) = when (platform) {
            MonitoredPlatform.KICK ->
                "kick" to retryResolve { kick.resolveChannelId(channel) }?.toString()
            MonitoredPlatform.TWITCH ->
                "twitch" to retryResolve { thirdPartyEmoteFetcher.resolveTwitchUserId(channel) }
            else -> return emptyList()
        }
        // Without an id only channel emotes are skipped. The result is an empty list, not an
        // error.
        if (id == null) {
            Log.w(TAG, "third-party emotes: couldn't resolve a $provider id for $channel (global emotes still apply)")
            return emptyList()
        }
        return thirdPartyEmoteFetcher.channelEmotes(provider, id)
    }

    fun setResumed(resumed: Boolean) {
        resumedFlow.value = resumed
        // Resuming clears the exit latch, so TTS and the background keep-alive may run again.
        if (resumed) exitRequested.value = false
    }

    fun shutdownForExit() {
        exitRequested.value = true
    }

    fun setMonitorVisible(visible: Boolean) {
        monitorVisibleFlow.value = visible
    }

    /** Splices Kick's recent chat history, behind a divider, ahead of the live lines of [source]. */
    internal fun backfillHistory(
        scope: CoroutineScope,
        source: ChatSource,
        channelId: String,
        subscriberBadgeTiers: List<SubscriberBadgeTier>,
        perSource: MutableStateFlow<Map<String, List<ChatMessage>>>,
    ) {
        scope.launch {
            val history = kick.fetchRecentHistory(channelId, subscriberBadgeTiers)
            // An empty history adds no divider.
            if (history.isEmpty()) return@launch
            val divider = historyDivider()
            perSource.update { current ->
                current + (source.key to spliceHistory(history, divider, current[source.key].orEmpty(), PER_CHANNEL_CAP))
            }
        }
    }

    internal suspend fun persistBufferPeriodically(perSource: MutableStateFlow<Map<String, List<ChatMessage>>>) {
        while (true) {
            delay(PERSIST_INTERVAL_MS)
            try {
                // The fingerprint is taken at write time from the current URL, so the saved buffer
                // is tagged with the URL it was fed from.
                chatBufferStore.write(perSource) { rumbleUrlFingerprint(rumbleApiUrl.value) }
            } catch (e: CancellationException) {
                // Cancellation is rethrown so this loop ends with the flow. Any other error is
                // logged and retried at the next interval.
                throw e
            } catch (e: Throwable) {
                Log.w(TAG, "chat buffer persist failed (will retry next interval)", e)
            }
        }
    }

    private fun historyDivider(): ChatMessage = ChatMessage(
        "bro-history-divider-${dividerSeq.getAndIncrement()}",
        "",
        "loaded from history",
        null,
        platform = ChatPlatform.KICK,
        isDivider = true,
    )

    internal fun rumbleHistoryDivider(): ChatMessage = ChatMessage(
        "bro-rumble-history-divider-${dividerSeq.getAndIncrement()}",
        "",
        "loaded from history",
        null,
        platform = ChatPlatform.RUMBLE,
        isDivider = true,
    )

    /** SHA-256 hex of the Rumble API URL, or null when it's blank. */
    internal fun rumbleUrlFingerprint(url: String): String? {
        if (url.isBlank()) return null
        val digest = MessageDigest.getInstance("SHA-256").digest(url.toByteArray(Charsets.UTF_8))
        // Each byte becomes two lowercase hex digits, so the result is always 64 characters.
        return digest.joinToString("") { "%02x".format(it) }
    }

    /** Polls the Rumble chat API while a Rumble stream is monitored and an API URL is set. */
    internal suspend fun runRumbleChatLane(
        perSource: MutableStateFlow<Map<String, List<ChatMessage>>>,
        persistedUrlFingerprint: String?,
    ) {
        var firstLane = true
        combine(
            store.streams.map { streams -> streams.any { it.platform == MonitoredPlatform.RUMBLE } },
            rumbleApiUrl,
        ) { hasRumble, url -> if (hasRumble) url else "" }
            .distinctUntilChanged()
            .collectLatest { url ->
                if (url.isBlank()) {
                    statusBySource.update { it - RUMBLE_SOURCE_KEY }
                    return@collectLatest
                }
                // The saved buffer is checked against the URL only once: on the first non-blank
                // URL after messagesBySource starts collecting.
                if (firstLane) {
                    firstLane = false
                    // A buffer saved for another Rumble URL belongs to a different stream.
                    if (persistedUrlFingerprint != rumbleUrlFingerprint(url)) {
                        perSource.update { it - RUMBLE_SOURCE_KEY }
                    }
                }
                // These reset each time the URL changes, because collectLatest restarts this
                // block.
                var failures = 0
                var spliceNext = true
                while (true) {
                    when (val fetch = fetchRumbleChatBody(url)) {
                        is RumbleChatFetch.Success -> {
                            failures = 0
                            statusBySource.update { it + (RUMBLE_SOURCE_KEY to ChatStatus.Connected) }
                            val incoming = parseRumbleChat(fetch.body)
                            // The first non-empty fetch of a lane is treated as history and goes
                            // behind a divider. Later fetches merge by id.
                            if (spliceNext && incoming.isNotEmpty()) {
                                spliceNext = false
                                val divider = rumbleHistoryDivider()
                                perSource.update { current ->
                                    current + (RUMBLE_SOURCE_KEY to spliceHistory(
                                        incoming,
                                        divider,
                                        current[RUMBLE_SOURCE_KEY].orEmpty(),
                                        PER_CHANNEL_CAP,
                                    ))
                                }
                            } else {
                                perSource.update { current ->
                                    val existing = current[RUMBLE_SOURCE_KEY].orEmpty()
                                    // Rumble returns overlapping windows, so lines whose id is
                                    // already present are dropped before the last PER_CHANNEL_CAP
                                    // lines are kept.
                                    val seen = existing.mapTo(HashSet()) { it.id }
                                    val merged = (existing + incoming.filter { it.id !in seen }).takeLast(PER_CHANNEL_CAP)
                                    current + (RUMBLE_SOURCE_KEY to merged)
                                }
                            }
                        }
                        is RumbleChatFetch.Failure -> {
                            failures++
                            Log.w(TAG, "rumble chat fetch failed: ${fetch.kind}")
                            // The status stays Connected until three failures in a row. A single
                            // failed poll doesn't flip it.
                            if (failures >= STATUS_FAIL_DECAY) {
                                statusBySource.update { it + (RUMBLE_SOURCE_KEY to ChatStatus.Reconnecting(failures)) }
                            }
                        }
                    }
                    delay(rumblePollDelayMs(failures))
                }
            }
    }

    /** Poll interval, doubling per consecutive failure up to the backoff cap. */
    internal fun rumblePollDelayMs(consecutiveFailures: Int): Long {
        if (consecutiveFailures <= 0) return RUMBLE_CHAT_POLL_MS
        // Example with the 6s base: 1 failure waits 12s, 2 wait 24s, 3 wait 48s, and 4 or more hit
        // the 60s cap. Clamping the shift to RUMBLE_BACKOFF_MAX_DOUBLINGS keeps it at 1 shl 10 or
        // less, so a long failure streak can't push the shift past 63 bits, where it would wrap.
        return ((1L shl minOf(consecutiveFailures, RUMBLE_BACKOFF_MAX_DOUBLINGS)) * RUMBLE_CHAT_POLL_MS)
            .coerceAtMost(RUMBLE_CHAT_POLL_BACKOFF_CAP_MS)
    }

    /**
     * While YouTube streams are monitored and the monitor isn't on screen, re-resolves each channel's
     * live video every [YOUTUBE_BACKGROUND_POLL_MS] and stores its embed URL (blank when offline).
     */
    internal suspend fun pollYouTubeVideoIds() {
        store.streams
            .map { streams -> streams.any { it.platform == MonitoredPlatform.YOUTUBE } }
            .distinctUntilChanged()
            .collectLatest { hasYouTube ->
                if (!hasYouTube) return@collectLatest
                while (true) {
                    // Resolution runs only when the overlay isn't both resumed and showing the
                    // monitor. The 30s wait applies either way.
                    if (!(resumedFlow.value && monitorVisibleFlow.value)) {
                        // The list is re-read each round, so streams added or removed since the
                        // loop started are picked up.
                        val youTubeStreams = store.streams.first().filter { it.platform == MonitoredPlatform.YOUTUBE }
                        for (stream in youTubeStreams) {
                            when (val resolution = youtubeChannelResolver.resolve(stream.channel)) {
                                is YouTubeResolution.Live -> {
                                    val url = YouTubeChannelResolver.embedUrl(resolution.videoId)
                                    // The URL is written only when it changed. The rewrite changes
                                    // the YouTube source key, which reconnects the chat.
                                    if (url != stream.url) {
                                        store.mutate { list ->
                                            list.map { if (it.id == stream.id) it.copy(url = url) else it }
                                        }
                                    }
                                }
                                // An offline channel gets a blank URL. A failed resolution leaves
                                // the URL as it was.
                                YouTubeResolution.Offline -> if (stream.url.isNotBlank()) {
                                    store.mutate { list ->
                                        list.map { if (it.id == stream.id) it.copy(url = "") else it }
                                    }
                                }
                                is YouTubeResolution.Failed -> Unit
                            }
                        }
                    }
                    delay(YOUTUBE_BACKGROUND_POLL_MS)
                }
            }
    }

    internal sealed interface RumbleChatFetch {
        data class Failure(val kind: RumbleFailureKind) : RumbleChatFetch
        data class Success(val body: String) : RumbleChatFetch
    }

    internal data class TtsSpeakInputs(
        val bySourceWithEmotes: Map<String, List<ChatMessage>>,
        val skipEmotes: Boolean,
        val skipBots: Boolean,
        val announceSender: Boolean,
        val skipCommands: Boolean,
        val skipEmojis: Boolean,
    )

    companion object {
        /**
         * This is 2,097,152 bytes.
         */
        const val MAX_RUMBLE_CHAT_BYTES = 2L * 1024 * 1024
        const val PERSIST_INTERVAL_MS = 15_000L
        const val PER_CHANNEL_CAP = 120
        private const val RUMBLE_BACKOFF_MAX_DOUBLINGS = 10
        /**
         * The cap is reached at 4 consecutive failures (6s × 16 = 96s, capped to 60s).
         */
        private const val RUMBLE_CHAT_POLL_BACKOFF_CAP_MS = 60_000L
        const val RUMBLE_CHAT_POLL_MS = 6_000L
        /**
         * Socket source keys never take this value, because chatSource never returns a Rumble
         * source.
         */
        const val RUMBLE_SOURCE_KEY = "RUMBLE:rumble"
        internal const val STATUS_FAIL_DECAY = 3
        private const val TAG = "BroChatEngine"
        const val YOUTUBE_BACKGROUND_POLL_MS = 30_000L
    }
}
