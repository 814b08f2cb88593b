package com.meldenor.stream.core.chat

import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale
import org.json.JSONArray

private val TWITCH_CONTROL_CHARS = Regex("")

fun twitchEmoteUrl(id: String): String =
    "https://static-cdn.jtvnw.net/emoticons/v2/$id/default/dark/2.0"

fun parseIrcLine(raw: String): IrcMessage? {
    var s = raw.trimEnd(*charArrayOf())
    if (s.isEmpty()) return null
    val tags: Map<String, String>
    if (s.startsWith('@')) {
        val sp = s.indexOf(' ')
        if (sp < 0) return null
        val tagBlock = s.substring(1, sp)
        s = s.substring(sp + 1).trimStart()
        tags = parseIrcTags(tagBlock)
    } else {
        tags = emptyMap()
    }
    val nick: String?
    if (s.startsWith(':')) {
        val sp = s.indexOf(' ')
        if (sp < 0) return null
        val prefix = s.substring(1, sp)
        val prefixNick = prefix.substringBefore('!').substringBefore('@')
        nick = prefixNick.ifEmpty { null }
        s = s.substring(sp + 1).trimStart()
    } else {
        nick = null
    }
    if (s.isEmpty()) return null
    var trailing: String? = null
    val colon = s.indexOf(" :")
    if (colon >= 0) {
        trailing = s.substring(colon + 2)
        s = s.substring(0, colon)
    } else if (s.startsWith(':')) {
        trailing = s.substring(1)
        s = ""
    }
    val parts = s.split(*charArrayOf()).filter { it.isNotEmpty() }
    val command = parts.firstOrNull() ?: return null
    val channel = parts.drop(1).firstOrNull { it.startsWith('#') }?.removePrefix("#")
    return IrcMessage(tags, nick, command, channel, trailing)
}

// ── Chat badges ────────────────────────────────────────────────────────────────

/** Maximum rendered badges per chat line. */
private const val MAX_BADGES_PER_MESSAGE = 6

/**
 * Parses Twitch badge identifiers carried in the IRC `badges` tag
 * (e.g. `badges=broadcaster/1,subscriber/12`). [badgeImages] maps a `"set_id/version"`
 * key to the resolved image URL; badges without an entry get a null image URL.
 * Returns an empty list for a null/blank tag value.
 */
fun parseTwitchBadges(
    tagValue: String?,
    badgeImages: Map<String, String> = emptyMap(),
): List<ChatBadge> {
    if (tagValue.isNullOrBlank()) return emptyList()
    val out = ArrayList<ChatBadge>(MAX_BADGES_PER_MESSAGE)
    for (raw in tagValue.split(',')) {
        if (out.size >= MAX_BADGES_PER_MESSAGE) break
        val setId = raw.substringBefore('/', "")
        val version = raw.substringAfter('/', "")
        val badgeType = setId
            .replace(TWITCH_CONTROL_CHARS, " ")
            .trim()
            .take(MAX_BADGE_LABEL)
        if (badgeType.isEmpty()) continue
        val badgeLabel = badgeType
            .replace('-', ' ')
            .replaceFirstChar { char -> char.uppercase(Locale.ROOT) }
        val imageUrl = if (setId.isNotEmpty() && version.isNotEmpty()) {
            badgeImages["$setId/$version"]
        } else {
            null
        }
        out.add(ChatBadge(badgeType, badgeLabel, imageUrl))
    }
    return out
}

/**
 * Parses a JSON array of Twitch badge sets into typed [TwitchBadgeSet]s. Sets or
 * versions with a blank identifier are dropped, and a malformed body yields an empty
 * list rather than throwing.
 */
fun parseTwitchBadgeSets(json: String?): List<TwitchBadgeSet> {
    if (json.isNullOrBlank()) return emptyList()
    return runCatching {
        val data = JSONArray(json)
        val out = mutableListOf<TwitchBadgeSet>()
        for (i in 0 until data.length()) {
            val set = data.optJSONObject(i) ?: continue
            val setId = set.optString("set_id").takeIf { it.isNotBlank() } ?: continue
            val versions = set.optJSONArray("versions") ?: continue
            val versionList = mutableListOf<TwitchBadgeVersion>()
            for (v in 0 until versions.length()) {
                val version = versions.optJSONObject(v) ?: continue
                val id = version.optString("").takeIf { it.isNotBlank() } ?: continue
                versionList.add(
                    TwitchBadgeVersion(
                        id = id,
                        imageUrl4x = version.optString("image_url_4x").takeIf { it.isNotBlank() },
                        imageUrl2x = version.optString("image_url_2x").takeIf { it.isNotBlank() },
                        imageUrl1x = version.optString("image_url_1x").takeIf { it.isNotBlank() },
                    )
                )
            }
            out.add(TwitchBadgeSet(setId = setId, versions = versionList))
        }
        out
    }.getOrDefault(emptyList())
}

/**
 * Flattens parsed badge sets into a `"set_id/version" -> image URL` lookup for
 * [parseTwitchBadges]. Prefers the 4x asset, then 2x, then 1x, and only keeps HTTPS
 * URLs; channel sets override global ones.
 */
fun buildTwitchBadgeImageMap(
    globalSets: List<TwitchBadgeSet>,
    channelSets: List<TwitchBadgeSet>,
): Map<String, String> {
    val out = LinkedHashMap<String, String>()
    fun addSets(sets: List<TwitchBadgeSet>) {
        for (set in sets) {
            for (version in set.versions) {
                val url = version.imageUrl4x ?: version.imageUrl2x ?: version.imageUrl1x ?: continue
                if (!url.startsWith("https://")) continue
                out["${set.setId}/${version.id}"] = url
            }
        }
    }
    addSets(globalSets)
    addSets(channelSets)
    return out
}

/** Parses an IRCv3 tag block into a map; values are unescaped with [unescapeTagValue]. */
private fun parseIrcTags(block: String): Map<String, String> {
    if (block.isEmpty()) return emptyMap()
    val out = LinkedHashMap<String, String>()
    for (pair in block.split(*charArrayOf())) {
        if (pair.isEmpty()) continue
        val eq = pair.indexOf('=')
        if (eq < 0) out[pair] = ""
        else out[pair.substring(0, eq)] = unescapeTagValue(pair.substring(eq + 1))
    }
    return out
}

/** IRCv3 tag value escaping: `\s` space, `\:` `;`, `\\` `\`, `\r`/`\n` CR/LF; other escapes keep the escaped character. */
fun unescapeTagValue(value: String): String {
    if (value.indexOf('\\') < 0) return value
    val sb = StringBuilder(value.length)
    var i = 0
    while (i < value.length) {
        val c = value[i]
        if (c == '\\' && i + 1 < value.length) {
            val mapped = when (value[i + 1]) {
                ':' -> ';'
                's' -> ' '
                '\\' -> '\\'
                'r' -> '\r'
                'n' -> '\n'
                else -> value[i + 1]
            }
            sb.append(mapped)
            i += 2
        } else if (c == '\\') {
            i++ // trailing backslash directly before the end of the value is a malformed escape — drop it
        } else {
            sb.append(c)
            i++
        }
    }
    return sb.toString()
}

/** Builds renderable segments for one PRIVMSG body, interleaving native Twitch emotes. */
fun twitchSegmentsFrom(
    text: String,
    emotesTag: String?,
    maxLen: Int,
    maxEmotes: Int = MAX_EMOTES_PER_LINE,
): List<ChatSegment> {
    // Control characters are replaced, then the text is indexed by code point to match
    // the emote ranges.
    val clean = text.replace(TWITCH_CONTROL_CHARS, " ")
    val cps = clean.codePoints().toArray()
    val ranges = parseEmoteRanges(emotesTag, cps.size)
    val segments = mutableListOf<ChatSegment>()
    var emoteCount = 0
    var remaining = maxLen

    fun addText(raw: String, emote: Boolean) {
        if (raw.isEmpty() || remaining <= 0) return
        val part = if (raw.length > remaining) raw.take(remaining) else raw
        segments.add(ChatSegment.Text(part, emote))
        remaining -= part.length
    }

    var lastEnd = 0
    for (range in ranges) {
        if (range.start < lastEnd) continue
        addText(cpSubstring(cps, lastEnd, range.start), emote = false)
        val token = cpSubstring(cps, range.start, range.endExclusive).take(MAX_EMOTE_NAME)
        if (!token.isEmpty() && emoteCount < maxEmotes) {
            segments.add(ChatSegment.Emote(range.id, token))
            emoteCount++
        } else {
            addText(token, emote = true)
        }
        lastEnd = range.endExclusive
    }
    addText(cpSubstring(cps, lastEnd, cps.size), emote = false)
    return trimEnds(segments)
}

/** `cps[from..to)` as a string; an empty or reversed range gives "". */
private fun cpSubstring(cps: IntArray, from: Int, to: Int): String {
    if (from >= to) return ""
    return String(cps, from, to - from)
}

private fun parseEmoteRanges(emotesTag: String?, textLen: Int): List<EmoteRange> {
    val raw = emotesTag?.trim()
    if (raw.isNullOrEmpty()) return emptyList()
    val out = mutableListOf<EmoteRange>()
    for (block in raw.split(*charArrayOf())) {
        if (block.isEmpty()) continue
        val colon = block.indexOf(':')
        if (colon <= 0) continue
        val id = block.substring(0, colon)
        for (part in block.substring(colon + 1).split(',')) {
            val dash = part.indexOf('-')
            if (dash <= 0) continue
            val s = part.substring(0, dash).toIntOrNull() ?: continue
            val e = part.substring(dash + 1).toIntOrNull() ?: continue
            if (s < 0 || e < s || e >= textLen) continue
            out.add(EmoteRange(id, s, e + 1))
        }
    }
    return out.sortedBy { it.start }
}

private val TWITCH_TIME_FMT = DateTimeFormatter.ofPattern("")

/**
 * Formats an epoch-millisecond timestamp string into a chat time label in [zone].
 * Null/blank/non-numeric input, or a formatting failure, yields null.
 */
fun formatTwitchTime(tmiSentTsMs: String?, zone: ZoneId = ZoneId.systemDefault()): String? {
    val ms = tmiSentTsMs?.trim()?.takeIf { it.isNotEmpty() }?.toLongOrNull() ?: return null
    return runCatching {
        Instant.ofEpochMilli(ms).atZone(zone).format(TWITCH_TIME_FMT)
    }.getOrNull()
}

/**
 * Whether a `subgift`/`anonsubgift` USERNOTICE belongs to a community gift whose
 * `submysterygift`/`anonsubmysterygift` summary was already seen, matched by
 * `msg-param-origin-id`.
 *
 * Stateful: summaries add their origin to [seenOrigins], which is kept to [maxOrigins]
 * entries by dropping the first one in iteration order. Summaries and all other
 * frames return false.
 */
fun twitchGiftIsRedundant(
    irc: IrcMessage,
    seenOrigins: MutableSet<String>,
    maxOrigins: Int = 256,
): Boolean {
    if (irc.command != "USERNOTICE") return false
    val origin = irc.tags["msg-param-origin-id"]?.takeIf { it.isNotBlank() } ?: return false
    val msgId = irc.tags["msg-id"]?.takeIf { it != "sharedchatnotice" }
        ?: irc.tags["source-msg-id"]
    when (msgId) {
        "submysterygift", "anonsubmysterygift" -> {
            if (seenOrigins.add(origin) && seenOrigins.size > maxOrigins) {
                seenOrigins.iterator().let { it.next(); it.remove() }
            }
            return false
        }
        "subgift", "anonsubgift" -> return origin in seenOrigins
    }
    return false
}

/**
 * Converts a `USERNOTICE` IRC frame carrying a subscription/gift/raid event into an
 * event [ChatMessage], or null for any other frame or `msg-id`. The event type is read
 * from `msg-id`, falling back to `source-msg-id` for shared-chat notices. The
 * `system-msg` tag, capped to [maxContent], is the event line; for subscriptions the
 * user's own message is appended after it.
 */
fun parseTwitchEventFrame(
    irc: IrcMessage,
    idSuffix: Long,
    maxName: Int,
    maxContent: Int,
): ChatMessage? {
    if (irc.command != "USERNOTICE") return null
    // msg-id is the event type; shared-chat notices carry it in source-msg-id instead.
    val msgId = irc.tags["msg-id"]?.takeIf { it != "sharedchatnotice" }
        ?: irc.tags["source-msg-id"]
        ?: return null
    val kind = when (msgId) {
        "sub", "resub" -> ChatEventKind.SUBSCRIPTION
        "subgift", "submysterygift", "anongiftpaidupgrade", "anonsubgift", "anonsubmysterygift", "giftpaidupgrade" -> ChatEventKind.GIFT
        "raid" -> ChatEventKind.RAID
        else -> return null
    }

    // Without a system-msg the frame is dropped rather than synthesizing an event line.
    val systemMsg = irc.tags["system-msg"]
        ?.replace(TWITCH_CONTROL_CHARS, " ")?.trim()?.takeIf { it.isNotBlank() }
        ?: return null
    var text = systemMsg.take(maxContent)
    if (kind == ChatEventKind.SUBSCRIPTION) {
        val resubText = irc.trailing
            ?.replace(TWITCH_CONTROL_CHARS, " ")?.trim()?.takeIf { it.isNotBlank() }
        if (resubText != null) text = (text + ": " + resubText).take(maxContent)
    }

    val rawName = irc.tags["display-name"]?.takeIf { it.isNotBlank() }
        ?: irc.tags["login"]
        ?: irc.nick.orEmpty()
    val userName = sanitizeChat(rawName, maxName).ifBlank { "?" }
    val colorHex = irc.tags["color"]?.takeIf { it.isNotBlank() }
    val id = irc.tags[""]?.takeIf { it.isNotBlank() } ?: "twitch-event-$idSuffix"
    return ChatMessage(
        id = id,
        sender = userName,
        content = text,
        colorHex = colorHex,
        time = formatTwitchTime(irc.tags[""]),
        epochMs = irc.tags[""]?.trim()?.toLongOrNull() ?: System.currentTimeMillis(),
        platform = ChatPlatform.TWITCH,
        event = kind,
    )
}
