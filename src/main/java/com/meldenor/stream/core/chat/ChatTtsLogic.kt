package com.meldenor.stream.core.chat

private const val EMOJI_BASE = "[\\x{1F300}-\\x{1FAFF}\\x{2600}-\\x{27BF}\\x{2300}-\\x{23FF}\\x{2B00}-\\x{2BFF}]"

private const val EMOJI_MODIFIERS = "[\\x{1F3FB}-\\x{1F3FF}]?\\x{FE0F}?"

private const val TTS_SEEN_PER_PLATFORM_CAP = 720

private val WHITESPACE = Regex("\\s+")

/**
 * Alternatives are a regional-indicator pair, a keycap, or base emoji with an optional skin tone
 * and FE0F chained by ZWJ, so a joined sequence is removed as one match.
 */
private val EMOJI = Regex(
    "[\\x{1F1E6}-\\x{1F1FF}]{2}" +
        "|[0-9#*]\\x{FE0F}?\\x{20E3}" +
        "|$EMOJI_BASE$EMOJI_MODIFIERS(?:\\x{200D}$EMOJI_BASE$EMOJI_MODIFIERS)*"
)

fun String.stripEmojis(): String = replace(EMOJI, "")

/** Speakable text for a message, or null to skip it (dividers, events, or a body that is
 *  blank after the optional emote and emoji stripping). With [announceSender], a non-blank
 *  sender is prefixed as `<sender> says: <text>`. */
fun ttsUtterance(msg: ChatMessage, skipEmotes: Boolean, skipEmojis: Boolean = false, announceSender: Boolean = false): String? {
    if (msg.isDivider || msg.event != null) return null
    val body = (if (skipEmotes) {
        msg.segments.filterIsInstance<ChatSegment.Text>().filterNot { it.fromEmote }.joinToString("") { it.text }
    } else {
        msg.content
    }).let { if (skipEmojis) it.replace(EMOJI, "") else it }.replace(WHITESPACE, " ").trim()
    if (body.isBlank()) return null
    val name = msg.sender.trim()
    return if (announceSender && name.isNotEmpty()) "$name says: $body" else body
}

private fun seenKey(m: ChatMessage) = "${m.platform}:${m.id}"

/**
 * Only the text before the first ':' is the platform, so ids may contain ':' but platform names
 * must not.
 */
private fun keyPlatform(key: String) = key.substringBefore(':')

/** Prune oldest entries (insertion order) down to per-platform [TTS_SEEN_PER_PLATFORM_CAP].
 *  Platforms never exceeding the cap are untouched. */
private fun boundedSeen(seen: Set<String>, currentKeys: List<String>): Set<String> {
    // LinkedHashSet keeps first-insertion order, and re-adding a key already present does not move
    // it, so the iterator reaches the oldest keys first.
    val combined = LinkedHashSet(seen).apply { addAll(currentKeys) }
    val sizes = combined.groupingBy(::keyPlatform).eachCount()
    val excess = sizes.mapNotNull { (p, n) ->
        if (n > TTS_SEEN_PER_PLATFORM_CAP) p to n - TTS_SEEN_PER_PLATFORM_CAP else null
    }.toMap(HashMap())
    if (excess.isEmpty()) return combined
    val it = combined.iterator()
    while (it.hasNext() && excess.isNotEmpty()) {
        val p = keyPlatform(it.next())
        val left = excess[p] ?: continue
        it.remove()
        // Counts down each platform's excess. For example, 725 keys on one platform give an excess
        // of 5, so its five oldest keys are removed and other platforms' keys are skipped.
        if (left <= 1) excess.remove(p) else excess[p] = left - 1
    }
    return combined
}

/** Diff one poll of the full chat buffer into the messages to speak and the keys to
 *  remember. Before priming nothing is spoken and the current keys only become the
 *  baseline; afterwards only not-yet-seen chat is spoken. Event and divider rows are never
 *  spoken, and a new divider suppresses speech for its platform on that poll. The "seen"
 *  set prunes to a bounded working set per platform. */
fun planChatTts(
    current: List<ChatMessage>,
    seen: Set<String>,
    primed: Boolean,
): ChatTtsPlan {
    // An empty buffer returns seen unchanged but reports primed, so on the next non-empty poll
    // every row not already in seen is spoken.
    if (current.isEmpty()) return ChatTtsPlan(emptyList(), seen, true)
    val curKeys = current.map(::seenKey)
    // Pruning also stores the current keys, so rows held back by a divider are remembered and
    // never spoken on a later poll.
    val pruned = boundedSeen(seen, curKeys)
    if (!primed) return ChatTtsPlan(emptyList(), pruned, true)
    // Diffs against the incoming seen set, not pruned: pruned already holds every current key, so
    // nothing would ever be unseen.
    val unseen = current.filterNot { seen.contains(seenKey(it)) }
    val dividedPlatforms = unseen.asSequence().filter { it.isDivider }.map { it.platform }.toSet()
    val toSpeak = unseen.filter {
        !it.isDivider && it.event == null && it.platform !in dividedPlatforms
    }
    return ChatTtsPlan(toSpeak, pruned, true)
}

/**
 * Includes isDivider so that a divider and a message sharing platform and id get different keys.
 */
fun chatAnimationKey(m: ChatMessage) = "${m.isDivider}:${m.platform}:${m.id}"

fun newlyArrivedChatKeys(
    current: List<ChatMessage>,
    previousKeys: Set<String>,
): Set<String> {
    val byKey = current.associateBy(::chatAnimationKey)
    val newKeys = byKey.keys - previousKeys
    // A newly arrived divider drops every new key of its platform from the result, including the
    // divider's own key.
    val dividedPlatforms = newKeys.asSequence()
        .mapNotNull(byKey::get)
        .filter { it.isDivider }
        .map { it.platform }
        .toSet()
    return newKeys
        .filter { byKey.getValue(it).platform !in dividedPlatforms }
        .toSet()
}

private val KICK_BOTS = setOf(
    "botrix",
    "fossabot",
    "kickbot",
    "kicktools",
    "aerokick",
    "kicklet",
    "botisimo",
)

private val TWITCH_BOTS = setOf(
    "nightbot",
    "streamelements",
    "streamlabs",
    "moobot",
    "fossabot",
    "wizebot",
    "soundalerts",
    "botisimo",
    "commanderroot",
    "pretzelrocks",
    "streamstickers",
    "streamlabssays",
)

private val YOUTUBE_BOTS = setOf(
    "nightbot",
    "streamelements",
    "streamlabs",
    "fossabot",
    "botisimo",
)

private val OTHER_BOTS = setOf("fossabot", "botisimo")

fun isBotSender(sender: String, platform: ChatPlatform): Boolean {
    val normalized = sender.trim()
    if (normalized.isEmpty()) return false
    // On Kick any "@"-prefixed sender counts as a bot, before the name lists are checked.
    if (platform == ChatPlatform.KICK && normalized.startsWith("@")) return true
    val key = normalized.removePrefix("@").lowercase()
    return when (platform) {
        ChatPlatform.KICK -> key in KICK_BOTS
        ChatPlatform.TWITCH -> key in TWITCH_BOTS
        ChatPlatform.YOUTUBE -> key in YOUTUBE_BOTS
        else -> key in OTHER_BOTS
    }
}

/** Optional hide for known bot-authored chat lines. */
fun filterHiddenBots(messages: List<ChatMessage>, hide: Boolean): List<ChatMessage> =
    if (!hide) messages
    else messages.filterNot { !it.isDivider && it.event == null && isBotSender(it.sender, it.platform) }

/** True when the text outside emotes ([ChatSegment.Text.fromEmote] spans) is empty or
 *  consists only of whitespace and invisible format characters. */
private fun isEmoteOnlyBody(m: ChatMessage): Boolean {
    val body = m.segments.filterIsInstance<ChatSegment.Text>()
        .filterNot { it.fromEmote }
        .joinToString("") { it.text }
    // all() is true on an empty string, so a message with no non-emote text counts as emote-only.
    return body.all { it.isWhitespace() || it.category == CharCategory.FORMAT }
}

/** Drop message rows whose text is only emotes; dividers and events are kept. */
fun filterEmoteOnly(messages: List<ChatMessage>, hide: Boolean): List<ChatMessage> =
    if (!hide) messages else messages.filterNot { !it.isDivider && it.event == null && isEmoteOnlyBody(it) }

/** Emoji-built body for [filterEmojiOnly]: no emote segments or emote-flagged text, and
 *  once [EMOJI] sequences are removed every remaining character is whitespace or an
 *  invisible format character. */
private fun isEmojiOnlyBody(m: ChatMessage): Boolean {
    // Any Emote segment means the row is not emoji-only.
    if (m.segments.any { it is ChatSegment.Emote }) return false
    val text = m.segments.filterIsInstance<ChatSegment.Text>()
    if (text.any { it.fromEmote }) return false
    val body = text.joinToString("") { it.text }.replace(EMOJI, "")
    return body.all { it.isWhitespace() || it.category == CharCategory.FORMAT }
}

/** Drop message rows whose body is made entirely of emoji (as matched by [EMOJI], plus
 *  invisible format characters); dividers and events are kept. */
fun filterEmojiOnly(messages: List<ChatMessage>, hide: Boolean): List<ChatMessage> =
    if (!hide) messages else messages.filterNot { !it.isDivider && it.event == null && isEmojiOnlyBody(it) }

/** A chat command: the text begins with (optional) whitespace then "!".
 *  Case and the command word are not constrained — every "!"-prefixed message counts. */
fun isCommandMessage(m: ChatMessage): Boolean =
    !m.isDivider && m.event == null && m.content.trimStart().startsWith("!")

/** Drop command rows (text starts with "!", after leading whitespace) when [hide] is set. */
fun filterCommands(messages: List<ChatMessage>, hide: Boolean): List<ChatMessage> =
    if (!hide) messages else messages.filterNot(::isCommandMessage)

/** Assign a stable, roughly even voice to a chat sender by hashing their name into the
 *  provided [voiceNames]. Hashing the lowercased name keeps one user's voice consistent;
 *  the index is taken as a non-negative floored modulus so it can never index out of
 *  range. Returns null when no voices are available. */
fun pickVoiceForSender(sender: String, voiceNames: List<String>): String? {
    if (voiceNames.isEmpty()) return null
    val h = sender.lowercase().hashCode()
    // Kotlin % keeps the sign of the dividend. With h = -7 and 3 voices, -7 % 3 is -1, and (-1 +
    // 3) % 3 gives index 2.
    return voiceNames[((h % voiceNames.size) + voiceNames.size) % voiceNames.size]
}
