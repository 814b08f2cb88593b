package com.meldenor.bro.chat

import androidx.compose.animation.core.Animatable
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.text.InlineTextContent
import androidx.compose.foundation.text.appendInlineContent
import androidx.compose.material3.Checkbox
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ScrollableTabRow
import androidx.compose.material3.Tab
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.path
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.Placeholder
import androidx.compose.ui.text.PlaceholderVerticalAlign
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.em
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import coil3.compose.SubcomposeAsyncImage
import com.meldenor.bro.preview.toChatPlatform
import com.meldenor.stream.core.chat.ChatBadge
import com.meldenor.stream.core.chat.ChatEventKind
import com.meldenor.stream.core.chat.ChatMessage
import com.meldenor.stream.core.chat.ChatPlatform
import com.meldenor.stream.core.chat.ChatSegment
import com.meldenor.stream.core.chat.ChatStatus
import com.meldenor.stream.core.chat.ThirdPartyEmoteCache
import com.meldenor.stream.core.chat.chatAnimationKey
import com.meldenor.stream.core.chat.emoteUrl
import com.meldenor.stream.core.chat.kickBadgeIconRes
import com.meldenor.stream.core.chat.newlyArrivedChatKeys
import com.meldenor.stream.core.chat.stripEmojis
import com.meldenor.stream.core.chat.withThirdPartyEmotesCached
import com.meldenor.stream.core.platformlogos.PlatformLogo
import com.meldenor.stream.core.platformlogos.platformLabel
import com.meldenor.stream.core.platformlogos.platformLogoRes
import kotlinx.coroutines.launch

/**
 * Sentinel key for the combined tab. It must never equal a real source key, or that source's tab
 * and All would both read as selected.
 */
private const val ALL_TAB = ""

/** Sentinel key for the Events tab — a system pane that mixes sub/gift/raid
 *  events across sources. */
private const val EVENTS_TAB = "__events__"

/** Cap any single emote's width in em so unusually wide graphics stay bounded. */
private const val EMOTE_MAX_WIDTH_EM = 4.5f

/** Floor the emote's box width so square emotes keep a readable size that
 *  matches their height instead of collapsing. */
private const val EMOTE_MIN_WIDTH_EM = 1.4f

/** Render emote height relative to chat text size. Uniform across all chat
 *  emotes so the inline row sits at a consistent rhythm. */
private const val EMOTE_HEIGHT_EM = 1.4f

/** Render size (square) for every chat badge. */
private const val BADGE_EM = 1.1f

/** Size of the platform brand logo shown at the start of every chat line.
 *  Matches [BADGE_EM] so it lines up visually with the rest of the row. */
private const val PLATFORM_LOGO_EM = 1.1f

@Composable
fun ChatPanel(
    modifier: Modifier = Modifier,
    viewModel: ChatPanelViewModel = viewModel(),
) {
    val messagesBySource by viewModel.messagesBySource.collectAsStateWithLifecycle()
    val thirdPartyEmotesBySource by viewModel.thirdPartyEmotesBySource.collectAsStateWithLifecycle()
    // One emote cache per source; caches of sources that are gone are dropped.
    val emoteCaches = remember { mutableMapOf<String, ThirdPartyEmoteCache>() }
    // Runs after each successful composition. Caches for sources no longer in the feed are dropped
    // here, and getOrPut below recreates one if a source comes back.
    SideEffect {
        emoteCaches.keys.retainAll(messagesBySource.keys)
    }
    // Without any third-party emotes, the map is returned as-is, so downstream remembers keyed on
    // it see no change.
    val messagesWithEmotes = remember(messagesBySource, thirdPartyEmotesBySource) {
        if (thirdPartyEmotesBySource.isEmpty()) {
            messagesBySource
        } else {
            messagesBySource.mapValues { (sourceKey, messages) ->
                val thirdPartyEmotes = thirdPartyEmotesBySource[sourceKey]
                if (thirdPartyEmotes.isNullOrEmpty()) {
                    messages
                } else {
                    messages.withThirdPartyEmotesCached(
                        thirdPartyEmotes,
                        emoteCaches.getOrPut(sourceKey) { ThirdPartyEmoteCache() },
                    )
                }
            }
        }
    }
    val chatStatusBySource by viewModel.chatStatusBySource.collectAsStateWithLifecycle()
    val tabs by viewModel.tabs.collectAsStateWithLifecycle()
    val textSize by viewModel.textSize.collectAsStateWithLifecycle()
    val showTimestamps by viewModel.showTimestamps.collectAsStateWithLifecycle()
    val emoteImages by viewModel.emoteImages.collectAsStateWithLifecycle()
    val hideEmotes by viewModel.hideEmotes.collectAsStateWithLifecycle()
    val hideBots by viewModel.hideBots.collectAsStateWithLifecycle()
    val hideCommands by viewModel.hideCommands.collectAsStateWithLifecycle()
    val hideEmojis by viewModel.hideEmojis.collectAsStateWithLifecycle()
    val showBadges by viewModel.showBadges.collectAsStateWithLifecycle()
    val cascadeAnimation by viewModel.cascadeAnimation.collectAsStateWithLifecycle()
    val enabledEventKinds by viewModel.enabledEventKinds.collectAsStateWithLifecycle()
    // Saved across configuration changes. The key may be stale by then, which is why it is
    // re-validated against the current tabs.
    var selectedTab by rememberSaveable { mutableStateOf(ALL_TAB) }
    // A selected key that no longer matches any tab falls back to All. The
    // Events pane doesn't depend on the feed, so it stays selected even before
    // any event arrives, as long as at least one tab exists. When only one
    // source is left, skip the single-entry All chip and show that source's
    // own feed directly.
    val requestedKey = if (selectedTab == ALL_TAB || (selectedTab == EVENTS_TAB && tabs.isNotEmpty())) {
        selectedTab
    } else {
        if (tabs.any { it.key == selectedTab }) selectedTab else ALL_TAB
    }
    // With exactly one source, All is resolved to that source's key. The All chip is then never
    // drawn, and the index mapping below puts that source at 1.
    val effectiveKey = if (requestedKey == ALL_TAB && tabs.size == 1) tabs[0].key else requestedKey
    val hasMany = tabs.size > 1

    val visibleMessages = remember(
        messagesWithEmotes,
        effectiveKey,
        hideEmotes,
        hideBots,
        hideCommands,
        hideEmojis,
        enabledEventKinds,
    ) {
        // Only messages whose event kind is enabled are kept, and the kinds are filtered before
        // merging. asReversed gives a newest-first view of the chronological merge, so index 0 is
        // the newest event.
        if (effectiveKey == EVENTS_TAB) {
            // A mixed stream of the chosen event kinds across all monitored
            // channels; reverse the chronological merge to show newest first.
            ChatPanelViewModel.mergeAll(
                messagesWithEmotes.mapValues { (_, msgs) ->
                    msgs.filter { it.event != null && it.event in enabledEventKinds }
                },
                hideBots,
                hideEmotes,
                hideCommands,
                hideEmojis,
            ).asReversed()
        } else {
            val grouped = when {
                effectiveKey == ALL_TAB -> messagesWithEmotes
                else -> messagesWithEmotes.filterKeys { it == effectiveKey }
            }
            ChatPanelViewModel.mergeAll(grouped, hideBots, hideEmotes, hideCommands, hideEmojis)
        }
    }

    val emptyStateText = chatEmptyStateText(effectiveKey, messagesBySource, chatStatusBySource)
    val statusBannerText = chatStatusBannerText(effectiveKey, chatStatusBySource)

    // Compute which messages are "fresh" (just arrived since the last emission)
    // so the cascade animation only fires on new rows, then remember the full
    // key set after this recomposition for next time.
    val allMessages = remember(messagesWithEmotes) { messagesWithEmotes.values.flatten() }
    val animationKeys = remember(allMessages) { allMessages.mapTo(LinkedHashSet()) { chatAnimationKey(it) } }
    // Null until the first composition finishes. Nothing counts as new on first display, so
    // opening the panel never cascades the whole backlog.
    var seenKeys by remember { mutableStateOf<Set<String>?>(null) }
    // Compared against the key set recorded after the previous composition. Once the SideEffect
    // below stores the current set, this recomputes to an empty set. Rows only need the flag on
    // their first composition, though.
    val newlyArrivedKeys = remember(messagesWithEmotes, seenKeys) {
        val previous = seenKeys
        if (previous == null) emptySet<String>()
        else messagesWithEmotes.values.flatMapTo(LinkedHashSet()) { msgs ->
            newlyArrivedChatKeys(msgs, previous)
        }
    }
    SideEffect {
        seenKeys = animationKeys
    }

    Column(modifier = modifier) {
        if (tabs.isNotEmpty()) {
            // Must match the order in which the tabs are emitted below. Events is always 0. All is
            // 1 only when there are several sources, so source tabs start at 2. With a single
            // source they start at 1. For example, with three sources the second one is index 3.
            val selectedIndex = when {
                effectiveKey == EVENTS_TAB -> 0
                effectiveKey == ALL_TAB -> 1
                else -> tabs.indexOfFirst { it.key == effectiveKey }
                    .let { index -> if (hasMany) index + 2 else index + 1 }
            }
            // The event filter chips only apply to the Events tab, so show a
            // filter button only then.
            Row(verticalAlignment = Alignment.CenterVertically) {
                ScrollableTabRow(
                    selectedTabIndex = selectedIndex,
                    modifier = Modifier.weight(1f),
                    edgePadding = 8.dp,
                ) {
                    // The Events tab is always emitted first. This is what makes its index 0
                    // above.
                    Tab(
                        selected = effectiveKey == EVENTS_TAB,
                        onClick = { selectedTab = EVENTS_TAB },
                        text = { Text("🔔 Events") },
                    )
                    if (hasMany) {
                        Tab(
                            selected = effectiveKey == ALL_TAB,
                            onClick = { selectedTab = ALL_TAB },
                            text = { Text("All") },
                        )
                    }
                    // Source tabs follow in the order of tabs, which the index lookup above
                    // depends on.
                    tabs.forEach { source ->
                        Tab(
                            selected = effectiveKey == source.key,
                            onClick = { selectedTab = source.key },
                            text = {
                                val platform = source.platform.toChatPlatform()
                                if (platform != null) {
                                    Row(
                                        verticalAlignment = Alignment.CenterVertically,
                                        horizontalArrangement = Arrangement.spacedBy(4.dp),
                                    ) {
                                        PlatformLogo(
                                            platform = platform,
                                            size = 16.dp,
                                        )
                                        Text(source.label)
                                    }
                                } else {
                                    Text(source.label)
                                }
                            },
                        )
                    }
                }
                // Events tab: a filter button choosing which kinds to show.
                if (effectiveKey == EVENTS_TAB) {
                    EventsFilterButton(enabledEventKinds, viewModel::setEnabledEventKinds)
                }
            }
        }

        ChatPanelContent(
            messages = visibleMessages,
            viewKey = effectiveKey,
            scale = textSize.scale,
            showTimestamps = showTimestamps,
            hideEmotes = hideEmotes,
            hideEmojis = hideEmojis,
            emoteImages = emoteImages,
            showBadges = showBadges,
            emptyStateText = emptyStateText,
            statusBannerText = statusBannerText,
            newlyArrivedKeys = newlyArrivedKeys,
            cascadeAnimation = cascadeAnimation,
            modifier = Modifier
                .weight(1f)
                .fillMaxWidth(),
        )
    }
}

/** Toolbar button (next to the Events tab) with a checkbox menu choosing which
 *  [ChatEventKind]s the Events tab shows. */
@Composable
private fun EventsFilterButton(
    enabled: Set<ChatEventKind>,
    onChange: (Set<ChatEventKind>) -> Unit,
) {
    var expanded by remember { mutableStateOf(false) }
    Box {
        IconButton(onClick = { expanded = true }) {
            Icon(imageVector = FilterListIcon, contentDescription = "Filter events")
        }
        DropdownMenu(expanded = expanded, onDismissRequest = { expanded = false }) {
            ChatEventKind.entries.forEach { kind ->
                val on = kind in enabled
                // Enum name to title case, with underscores kept: FOO_BAR shows as "Foo_bar".
                val name = kind.name.lowercase().replaceFirstChar { it.uppercase() }
                DropdownMenuItem(
                    text = { Text("${kind.emoji} $name") },
                    onClick = {
                        onChange(if (on) enabled - kind else enabled + kind)
                    },
                    leadingIcon = {
                        Checkbox(checked = on, onCheckedChange = null)
                    },
                )
            }
        }
    }
}

/**
 * Three bars on a 24 × 24 viewport, 18, 12 and 4 units wide, stacked top to bottom. Built once and
 * shared.
 */
private val FilterListIcon: ImageVector =
    ImageVector.Builder(
        name = "FilterList",
        defaultWidth = 24.dp,
        defaultHeight = 24.dp,
        viewportWidth = 24f,
        viewportHeight = 24f,
    ).path(fill = SolidColor(Color.Black)) {
        moveTo(10f, 18f)
        lineTo(14f, 18f)
        lineTo(14f, 16f)
        lineTo(10f, 16f)
        close()
        moveTo(3f, 6f)
        lineTo(3f, 8f)
        lineTo(21f, 8f)
        lineTo(21f, 6f)
        close()
        moveTo(6f, 13f)
        lineTo(18f, 13f)
        lineTo(18f, 11f)
        lineTo(6f, 11f)
        close()
    }.build()

internal fun chatEmptyStateText(
    effectiveKey: String,
    bySource: Map<String, List<ChatMessage>>,
    statusBySource: Map<String, ChatStatus>,
): String {
    if (effectiveKey == EVENTS_TAB) return "Subs, gifts, and raids from your monitored channels show here."
    // Presence is checked on the raw per-source feed. If messages exist but every one is filtered
    // out, the generic text is shown instead of a status.
    val hasAnyMessages = if (effectiveKey == ALL_TAB) {
        bySource.values.any { it.isNotEmpty() }
    } else {
        bySource[effectiveKey]?.isNotEmpty() == true
    }
    if (hasAnyMessages) return "Chat from your monitored channels shows here."

    return chatStatusBannerText(effectiveKey, statusBySource)
        ?: "Chat from your monitored channels shows here."
}

private const val RUMBLE_CREDENTIAL_MESSAGE =
    "Check your Rumble API URL in Settings — it looks invalid or expired."
private const val RUMBLE_UNAVAILABLE_MESSAGE =
    "Rumble unavailable right now — this usually clears up on its own."

internal fun chatStatusBannerText(
    effectiveKey: String,
    statusBySource: Map<String, ChatStatus>,
): String? {
    // The Events tab is a system pane, not a chat source — no source status
    // banners apply.
    if (effectiveKey == EVENTS_TAB) return null
    // For a single source, precedence is: credential issue, then unavailable, then reconnecting or
    // not found. A source with no status entry gets no banner.
    if (effectiveKey != ALL_TAB && statusBySource[effectiveKey].let {
            it is ChatStatus.Unavailable && it.credentialIssue
        }
    ) {
        return RUMBLE_CREDENTIAL_MESSAGE
    }
    if (effectiveKey != ALL_TAB && statusBySource[effectiveKey] is ChatStatus.Unavailable) {
        return RUMBLE_UNAVAILABLE_MESSAGE
    }
    if (effectiveKey != ALL_TAB && (
            statusBySource[effectiveKey] is ChatStatus.Reconnecting ||
            statusBySource[effectiveKey] is ChatStatus.NotFound
        )
    ) {
        return "Having trouble connecting to this channel — double-check the channel name or API key in Settings."
    }
    if (effectiveKey == ALL_TAB) {
        val statuses = statusBySource.values
        // In All, one connected source suppresses every banner, even if other sources are failing.
        if (statuses.any { it is ChatStatus.Connected }) return null
        if (statuses.any { it is ChatStatus.Unavailable && it.credentialIssue }) {
            return RUMBLE_CREDENTIAL_MESSAGE
        }
        if (statuses.any { it is ChatStatus.Unavailable }) return RUMBLE_UNAVAILABLE_MESSAGE
        if (statuses.any { it is ChatStatus.Reconnecting || it is ChatStatus.NotFound }) {
            return "Having trouble connecting to one of your channels — double-check the channel name or API key in Settings."
        }
    }
    return null
}

@Composable
private fun ChatPanelContent(
    messages: List<ChatMessage>,
    viewKey: String,
    scale: Float,
    showTimestamps: Boolean,
    hideEmotes: Boolean,
    hideEmojis: Boolean,
    emoteImages: Boolean,
    showBadges: Boolean,
    emptyStateText: String,
    statusBannerText: String?,
    newlyArrivedKeys: Set<String>,
    cascadeAnimation: Boolean,
    modifier: Modifier = Modifier,
) {
    Column(modifier = modifier) {
        // When the list is empty, the centered empty state already shows the same status text. The
        // banner is suppressed rather than shown twice.
        if (statusBannerText != null && statusBannerText != emptyStateText) {
            Text(
                text = statusBannerText,
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 12.dp, vertical = 4.dp),
                color = MaterialTheme.colorScheme.error,
                style = MaterialTheme.typography.bodySmall,
            )
        }

        Box(modifier = Modifier.weight(1f).fillMaxWidth()) {
            if (messages.isEmpty()) {
                Text(
                    text = emptyStateText,
                    modifier = Modifier
                        .align(Alignment.Center)
                        .padding(16.dp),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                )
            } else {
                // The state lives only while the list is non-empty. When messages empty out and
                // return, it starts fresh at the top.
                val state = rememberLazyListState()
                if (viewKey == EVENTS_TAB) {
                    // The Events feed is newest-first: new events arrive at the
                    // top (index 0). Track the newest item and, only if the user
                    // is already pinned near the top, scroll to newest so an
                    // incoming event doesn't yank them away from history.
                    LaunchedEffect(viewKey) { state.scrollToItem(0) }
                    // Changes only when a different event becomes the newest. Re-sorting or
                    // removing older events doesn't trigger a scroll.
                    val newestKey = messages.firstOrNull()?.let { "${it.platform}:${it.id}" }
                    LaunchedEffect(newestKey) {
                        // Index 0 or 1 counts as pinned to the top. A user scrolled further into
                        // history is left in place.
                        if (state.firstVisibleItemIndex <= 1) state.scrollToItem(0)
                    }
                } else {
                    // The chat feed tails newest at the bottom. Re-pin on both
                    // the visible key bounds (catches merges that replace a key
                    // but keep the list size) and on overall `size` (catches
                    // additions that push existing rows).
                    val firstKey = messages.firstOrNull()?.let { "${it.platform}:${it.id}" }
                    // Dividers are skipped, so appending a divider alone doesn't change this key.
                    // The size key still catches it.
                    val lastKey = messages.lastOrNull { !it.isDivider }?.let { "${it.platform}:${it.id}" }
                    // Chat always jumps to the last row on any of these changes, regardless of the
                    // current scroll position.
                    LaunchedEffect(viewKey, lastKey, firstKey, messages.size) {
                        if (messages.isEmpty()) return@LaunchedEffect
                        state.scrollToItem(messages.size - 1)
                    }
                }
                LazyColumn(
                    modifier = Modifier.fillMaxSize(),
                    state = state,
                    contentPadding = PaddingValues(horizontal = 12.dp, vertical = 6.dp),
                ) {
                    // The key includes isDivider so a divider can't collide with a message of the
                    // same platform and id. LazyColumn rejects duplicate keys.
                    val itemContent = ChatMessageItemContent(
                        messages, scale, showTimestamps, hideEmotes, hideEmojis, emoteImages, showBadges,
                        cascadeAnimation, newlyArrivedKeys,
                    )
                    items(messages.size, key = { i -> chatAnimationKey(messages[i]) }) { index ->
                        itemContent(this, index)
                    }
                }
            }
        }
    }
}

@Composable
internal fun ChatRow(
    msg: ChatMessage,
    scale: Float,
    showTimestamps: Boolean,
    hideEmotes: Boolean,
    hideEmojis: Boolean,
    emoteImages: Boolean,
    showBadges: Boolean,
    modifier: Modifier = Modifier,
    animateEntrance: Boolean = false,
) {
    // Both values are remembered per message id and read by LaunchedEffect(msg.id) only once. An
    // entrance that has started keeps running even when animateEntrance later flips to false. A
    // row composed without the flag starts at rest: offset 0, alpha 1.
    val entranceOffset = remember(msg.id) { Animatable(if (animateEntrance) 1f else 0f) }
    val entranceAlpha = remember(msg.id) { Animatable(if (animateEntrance) 0f else 1f) }
    LaunchedEffect(msg.id) {
        if (animateEntrance) {
            launch { entranceOffset.chatRowOffsetEntrance() }
            launch { entranceAlpha.chatRowAlphaEntrance() }
        }
    }

    val layerModifier = Modifier
        .graphicsLayer {
            // The offset is a fraction of a fifth of the row width. At value 1 on a 400 px row,
            // the row starts 80 px to the right and slides to 0.
            translationX = entranceOffset.value * size.width * 0.2f
            alpha = entranceAlpha.value
        }
        .then(modifier)

    if (msg.isDivider) {
        Row(
            modifier = layerModifier
                .fillMaxWidth()
                .padding(vertical = 6.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            HorizontalDivider(modifier = Modifier.weight(1f))
            Text(
                text = msg.content,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.labelSmall.scaledBy(scale),
            )
            HorizontalDivider(modifier = Modifier.weight(1f))
        }
        return
    }

    val baseColor = parseColor(msg.colorHex)
    val nameColor = baseColor ?: MaterialTheme.colorScheme.primary
    val bodyColor = MaterialTheme.colorScheme.onSurface
    val mutedColor = MaterialTheme.colorScheme.onSurfaceVariant
    val baseStyle = MaterialTheme.typography.bodyMedium.scaledBy(scale)
    // Empty whenever emotes are hidden or images are off. With images off, the body falls through
    // to plain msg.content below, so emote names show as text.
    val emoteSegments = remember(msg.id, hideEmotes, emoteImages, msg.segments) {
        if (hideEmotes || !emoteImages) emptyList()
        else msg.segments.filterIsInstance<ChatSegment.Emote>()
    }
    val shownBadges = if (showBadges) msg.badges else emptyList()

    // Remember the decoded aspect ratio of each loaded emote so its inline
    // slot can match the graphic's natural shape. Wide emotes get a wider
    // slot; square emotes stay square. Falls back to [EMOTE_MIN_WIDTH_EM]
    // (≈ 1:1 at EMOTE_HEIGHT_EM) before the image loads.
    val emoteAspects = remember(msg.id) { mutableStateMapOf<String, Float>() }
    // Keys use distinct prefixes (emote:, platformlogo:, badge:), so the three maps never
    // overwrite each other in the concatenation. Repeats of one emote share a single entry.
    val inlineContent = emoteSegments.associate { emote ->
        emote.inlineKey() to emoteInlineContent(emote, msg.platform, baseStyle, emoteAspects[emote.id]) {
            emoteAspects[emote.id] = it
        }
    } + (platformLogoInlineKey(msg.platform) to platformLogoInlineContent(msg.platform)) +
        shownBadges.mapIndexed { index, badge ->
            badge.inlineKey(index) to badgeInlineContent(badge, msg.platform)
        }

    val annotated = buildAnnotatedString {
        // Brand logo — always first, regardless of `showBadges`.
        appendInlineContent(
            id = platformLogoInlineKey(msg.platform),
            alternateText = msg.platform.badge,
        )
        append(" ")
        val timestamp = msg.time
        if (showTimestamps && timestamp != null) {
            withStyle(SpanStyle(color = mutedColor)) { append("$timestamp ") }
        }
        shownBadges.forEachIndexed { index, badge ->
            // The badge label is the inline content's alternate text.
            appendInlineContent(
                id = badge.inlineKey(index),
                alternateText = badge.label,
            )
            append(" ")
        }
        // Platform event: an emoji-led, type-colored line without a sender
        // prefix.
        val event = msg.event
        // Event lines keep the logo, timestamp and badges, but skip the sender and all segments.
        // They stop here.
        if (event != null) {
            withStyle(SpanStyle(color = bodyColor)) { append("${event.emoji} ") }
            withStyle(SpanStyle(color = Color(event.argb), fontWeight = FontWeight.SemiBold)) {
                append(msg.content)
            }
            return@buildAnnotatedString
        }
        withStyle(SpanStyle(color = nameColor, fontWeight = FontWeight.SemiBold)) {
            append(msg.sender)
        }
        append(": ")
        // Text that came from emotes is dropped, then runs of whitespace collapse and the ends are
        // trimmed. "hi ", then an emote, then " there" joins to "hi  there" and becomes "hi
        // there".
        if (hideEmotes) {
            val text = msg.segments.filterIsInstance<ChatSegment.Text>()
                .filterNot { it.fromEmote }
                .joinToString(separator = "") { it.text }
                .let { if (hideEmojis) it.stripEmojis() else it }
                .replace(WHITESPACE_RUN, " ")
                .trim()
            withStyle(SpanStyle(color = bodyColor)) { append(text) }
        } else if (emoteSegments.isEmpty()) {
            withStyle(SpanStyle(color = bodyColor)) {
                val text = if (hideEmojis) msg.content.stripEmojis().replace(WHITESPACE_RUN, " ").trim() else msg.content
                append(text)
            }
        } else {
            msg.segments.forEach { segment ->
                when (segment) {
                    is ChatSegment.Text -> withStyle(SpanStyle(color = bodyColor)) {
                        // Whitespace is collapsed per segment but not trimmed, so the spaces
                        // around each inline emote are kept.
                        append(if (hideEmojis) segment.text.stripEmojis().replace(WHITESPACE_RUN, " ") else segment.text)
                    }
                    is ChatSegment.Emote -> appendInlineContent(
                        id = segment.inlineKey(),
                        alternateText = segment.name,
                    )
                }
            }
        }
    }

    Text(
        text = annotated,
        modifier = layerModifier
            .padding(vertical = 2.dp),
        inlineContent = inlineContent,
        style = baseStyle,
    )
}

/** Copy of this [TextStyle] with [TextUnit] font/line sizes multiplied by [scale]. */
private fun TextStyle.scaledBy(scale: Float): TextStyle {
    // Returns the same instance at 1f. Unspecified sizes pass through untouched so they keep
    // inheriting from the theme.
    if (scale == 1f) return this
    return copy(
        fontSize = if (fontSize == TextUnit.Unspecified) fontSize else fontSize * scale,
        lineHeight = if (lineHeight == TextUnit.Unspecified) lineHeight else lineHeight * scale,
    )
}

private val WHITESPACE_RUN = Regex("\\s+")

private fun parseColor(hex: String?): Color? {
    // A null or blank value yields null without attempting a parse.
    val raw = hex?.trim()?.takeIf { it.isNotEmpty() } ?: return null
    // parseColor throws on formats it doesn't accept. Any failure becomes null, and the name falls
    // back to the theme's primary color.
    return runCatching { Color(android.graphics.Color.parseColor(raw)) }.getOrNull()
}

/** Unique inline-content key for an emote. Same id appearing twice in one
 *  message collapses to a single inlineContent entry. */
private fun ChatSegment.Emote.inlineKey(): String = "emote:$id"

/** Width (in em) of the box for an emote that decoded to [aspect]. Squares
 *  (aspect ≈ 1) come back as wide as they are tall; ultra-wide graphics clamp at
 *  [EMOTE_MAX_WIDTH_EM]; emotes still loading render at [EMOTE_MIN_WIDTH_EM]. */
private fun emoteWidthEm(aspect: Float?): Float {
    // Worked values at height 1.4 em: aspect 2 gives 2.8 em, aspect 1 gives 1.4 em, aspect 5
    // clamps to 4.5 em, and aspect 0.5 is raised to 1.4 em.
    if (aspect == null) return EMOTE_MIN_WIDTH_EM
    return (aspect * EMOTE_HEIGHT_EM).coerceIn(EMOTE_MIN_WIDTH_EM, EMOTE_MAX_WIDTH_EM)
}

/** Builds the inline slot for an emote. Width tracks the decoded aspect ratio
 *  so wide emotes get room to breathe; square emotes stay square. While the
 *  image is loading or fails, the alt-text is shown in [style] so the slot's
 *  reserved width isn't blank. */
private fun emoteInlineContent(
    emote: ChatSegment.Emote,
    platform: ChatPlatform,
    style: TextStyle,
    aspect: Float?,
    onAspect: (Float) -> Unit,
): InlineTextContent {
    val widthEm = emoteWidthEm(aspect)
    return InlineTextContent(
        Placeholder(
            width = widthEm.em,
            height = EMOTE_HEIGHT_EM.em,
            placeholderVerticalAlign = PlaceholderVerticalAlign.Center,
        ),
    ) { alt ->
        SubcomposeAsyncImage(
            model = emoteUrl(emote.id, platform),
            contentDescription = alt,
            modifier = Modifier.fillMaxSize(),
            loading = { Text(alt, color = Color.Unspecified, maxLines = 1, softWrap = false, style = style) },
            error = { Text(alt, color = Color.Unspecified, maxLines = 1, softWrap = false, style = style) },
            onSuccess = { state ->
                // Capture the natural aspect ratio so subsequent recompositions
                // size the slot at the emote's true shape.
                val intrinsic = state.painter.intrinsicSize
                if (intrinsic != Size.Unspecified && intrinsic.width > 0f && intrinsic.height > 0f) {
                    // Writing into the state map recomposes the row, and the placeholder is
                    // rebuilt with the new width.
                    onAspect(intrinsic.width / intrinsic.height)
                }
            },
            contentScale = ContentScale.Fit,
        )
    }
}

/** Unique inline-content key for a platform brand logo. One per platform
 *  (so two Kick channels in a chat share the same key+content). */
private fun platformLogoInlineKey(platform: ChatPlatform): String = "platformlogo:$platform"

private fun platformLogoInlineContent(platform: ChatPlatform): InlineTextContent =
    InlineTextContent(
        Placeholder(
            width = PLATFORM_LOGO_EM.em,
            height = PLATFORM_LOGO_EM.em,
            placeholderVerticalAlign = PlaceholderVerticalAlign.Center,
        ),
    ) {
        Image(
            painter = painterResource(platformLogoRes(platform)),
            contentDescription = platform.platformLabel(),
            modifier = Modifier.fillMaxSize(),
            contentScale = ContentScale.Fit,
        )
    }

/** Unique inline-content key for a badge. [index] disambiguates multiple
 *  badges of the same [ChatBadge.type] within a single message. */
private fun ChatBadge.inlineKey(index: Int): String = "badge:$index:$type"

/** InlineTextContent for a single badge. Shows the per-channel
 *  [ChatBadge.imageUrl] via Coil's subcomposition when there is one; while it
 *  loads, when it fails, or without a URL, falls back to a bundled Kick badge
 *  drawable for known types, and finally a colored letter chip — so the
 *  placeholder reserved by [Placeholder] is never blank.
 */
private fun badgeInlineContent(badge: ChatBadge, platform: ChatPlatform): InlineTextContent {
    return InlineTextContent(
        Placeholder(
            width = BADGE_EM.em,
            height = BADGE_EM.em,
            placeholderVerticalAlign = PlaceholderVerticalAlign.Center,
        ),
    ) {
        // Resolved once per badge render. Null means no bundled drawable for this type and
        // platform, so the letter chip is used.
        val fallbackDrawableRes = kickBadgeIconRes(badge.type, platform)
        val fallback: @Composable () -> Unit = {
            when {
                fallbackDrawableRes != null -> Image(
                    painter = painterResource(fallbackDrawableRes),
                    contentDescription = badge.label,
                    modifier = Modifier.fillMaxSize(),
                    contentScale = ContentScale.Fit,
                )
                else -> BadgeChipFallback(badge, platform)
            }
        }
        // Without a URL, Coil is never invoked. With one, the fallback covers both the loading and
        // error states.
        if (badge.imageUrl != null) {
            SubcomposeAsyncImage(
                model = badge.imageUrl,
                contentDescription = badge.label,
                modifier = Modifier.fillMaxSize(),
                loading = { fallback() },
                error = { fallback() },
                contentScale = ContentScale.Fit,
            )
        } else {
            fallback()
        }
    }
}

@Composable
private fun BadgeChipFallback(badge: ChatBadge, platform: ChatPlatform) {
    Box(
        modifier = Modifier
            .fillMaxSize()
            .clip(CircleShape)
            .background(badgeChipColor(badge.type, platform)),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            text = badge.label.take(1).uppercase(),
            color = Color.White,
            fontSize = 9.sp,
            fontWeight = FontWeight.Bold,
        )
    }
}

/**
 * Types are only distinguished on Kick, and matched case-insensitively. Every other platform, and
 * any unknown Kick type, gets the same default color.
 */
private fun badgeChipColor(type: String, platform: ChatPlatform): Color = when {
    platform != ChatPlatform.KICK -> Color(0xFF8AB4F8)
    else -> when (type.lowercase()) {
        "founder" -> Color(0xFF9146FF)
        "broadcaster" -> Color(0xFFE91916)
        "moderator" -> Color(0xFF00C7AC)
        "vip" -> Color(0xFFE005B9)
        "verified" -> Color(0xFF1DA1F2)
        "sub_gifter" -> Color(0xFF53FC18)
        "subscriber" -> Color(0xFF53FC18)
        "og" -> Color(0xFFFFA000)
        "bot" -> Color(0xFF00C7FF)
        else -> Color(0xFF8AB4F8)
    }
}
