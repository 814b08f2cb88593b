package com.meldenor.stream.core.chat

import java.time.Instant
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import org.json.JSONObject

/**
 * 24-hour clock, so 13:05 rather than 1:05.
 */
private val TIME_FMT = DateTimeFormatter.ofPattern("HH:mm")

/**
 * Kick embeds raw emote tokens inline, e.g. `Hi [emote:2194:bqsF72] yo`. We parse these
 * into [ChatSegment.Emote] so the renderer can substitute the emote name with its image.
 */
private val EMOTE_REGEX = Regex("""\[emote:(\d+):([^\]]+)\]""")

const val MAX_EMOTES_PER_LINE = 20
const val MAX_EMOTE_NAME = 24

/** Control, bidi and zero-width characters that could alter how chat text is displayed. */
private val CONTROL_CHARS = Regex(
    "[\\p{Cntrl}" +
        "\\u061C\\u180E" +
        "\\u200B\\u200C\\u200E\\u200F" +
        "\\u202A-\\u202E" +
        "\\u2060-\\u2069" +
        "\\uFEFF" +
        "\\x{E0000}-\\x{E007F}]",
)

/**
 * Replacing before trimming lets control characters at the edges be trimmed away. Truncation comes
 * last, so the result never exceeds max.
 */
fun sanitizeChat(text: String, max: Int): String =
    CONTROL_CHARS.replace(text, " ").trim().take(max)

/**
 * Splits a message into text and emote segments. Text is capped at [maxLen] characters in total; emotes
 * beyond [maxEmotes] are kept as their name in a degraded text segment.
 */
fun parseChatSegments(raw: String, maxLen: Int, maxEmotes: Int = MAX_EMOTES_PER_LINE): List<ChatSegment> {
    // Control characters become spaces, not nothing, so words on either side do not merge. This
    // runs before the emote regex, so match ranges index the sanitized string. Outer whitespace is
    // trimmed only at the end, by trimEnds.
    val sanitized = CONTROL_CHARS.replace(raw, " ")
    val segments = mutableListOf<ChatSegment>()
    var usedLen = 0
    var emotesUsed = 0
    var lastEnd = 0

    fun addText(text: String, degradedEmote: Boolean = false) {
        if (text.isEmpty()) return
        val remaining = maxLen - usedLen
        // Once the text budget is spent, later text is dropped. Emotes are still appended and
        // never count toward maxLen, but degraded emote names do.
        if (remaining <= 0) return
        val clipped = if (text.length > remaining) text.take(remaining) else text
        segments += ChatSegment.Text(clipped, degradedEmote)
        usedLen += clipped.length
    }

    for (m in EMOTE_REGEX.findAll(sanitized)) {
        addText(sanitized.substring(lastEnd, m.range.first))
        val id = m.groupValues[1]
        // The emote name is capped at MAX_EMOTE_NAME characters. A capped
        // name also feeds the degraded text path below.
        val name = m.groupValues[2].take(MAX_EMOTE_NAME)
        if (emotesUsed < maxEmotes) {
            segments += ChatSegment.Emote(id, name)
            emotesUsed++
        } else {
            addText(name, degradedEmote = true)
        }
        // range.last is inclusive, so the next text starts one past it.
        lastEnd = m.range.last + 1
    }
    addText(sanitized.substring(lastEnd))
    return trimEnds(segments)
}

/** The renderable text of a parsed message (emotes shown as their name). */
fun List<ChatSegment>.flattenText(): String = buildString {
    for (s in this@flattenText) append(
        when (s) {
            is ChatSegment.Text -> s.text
            is ChatSegment.Emote -> s.name
        },
    )
}

/** Trims leading whitespace of the first and trailing whitespace of the last text segment, dropping them if empty. */
fun trimEnds(segments: List<ChatSegment>): List<ChatSegment> {
    if (segments.isEmpty()) return segments
    val out = segments.toMutableList()
    (out.first() as? ChatSegment.Text)?.let { t ->
        val trimmed = t.text.trimStart()
        // If the only segment was all whitespace it is removed here. The isNotEmpty check then
        // skips the trailing pass.
        if (trimmed.isEmpty()) out.removeAt(0) else out[0] = t.copy(text = trimmed)
    }
    if (out.isNotEmpty()) {
        (out.last() as? ChatSegment.Text)?.let { t ->
            val trimmed = t.text.trimEnd()
            if (trimmed.isEmpty()) out.removeAt(out.lastIndex) else out[out.lastIndex] =
                t.copy(text = trimmed)
        }
    }
    return out
}

/**
 * `HH:mm` in [zone] for a Kick ISO-8601 timestamp, or null when missing/unparseable.
 * Never throws.
 */
fun String?.formatKickTime(zone: ZoneId = ZoneId.systemDefault()): String? {
    val iso = this ?: return null
    // A parse failure yields null instead of throwing.
    return runCatching {
        OffsetDateTime.parse(iso).atZoneSameInstant(zone).format(TIME_FMT)
    }.getOrNull()
}

/** Epoch-ms for a Kick ISO-8601 timestamp, or null when missing/unparseable. */
fun String?.parseKickTimeMs(): Long? {
    val iso = this ?: return null
    return runCatching {
        OffsetDateTime.parse(iso).toInstant().toEpochMilli()
    }.getOrNull()
}

/** `HH:mm` in [zone] for an epoch-ms instant. */
fun formatKickTime(epochMs: Long, zone: ZoneId = ZoneId.systemDefault()): String =
    Instant.ofEpochMilli(epochMs).atZone(zone).format(TIME_FMT)

const val MAX_BADGES = 6
const val MAX_BADGE_LABEL = 24
const val MAX_BADGE_IMAGE_URL = 300

/** Sanitized optional string, or null when the field is absent, JSON null, or blank. */
fun JSONObject.optNullableString(name: String, maxLen: Int): String? {
    // isNull is true both for an absent key and for JSON null. optString turns non-string values
    // such as numbers into their text.
    if (isNull(name)) return null
    return sanitizeChat(optString(name), maxLen).ifBlank { null }
}

/** Optional string kept as-is (not sanitized or truncated), or null when absent, JSON null, or blank. */
fun JSONObject.optNullableRaw(name: String): String? {
    if (isNull(name)) return null
    return optString(name).ifBlank { null }
}

/** Upper bound on parsed subscriber badge tiers per channel. */
const val MAX_SUBSCRIBER_BADGE_TIERS = 64

/** Maximum length of a subscriber badge image URL. */
const val MAX_SUBSCRIBER_BADGE_IMAGE_URL = 300

/**
 * Reads a channel's `subscriber_badges` into tiers sorted by months, keeping only entries with a
 * non-negative month threshold and an https image URL.
 */
fun parseSubscriberBadgeTiers(channelResponse: JSONObject): List<SubscriberBadgeTier> {
    val array = channelResponse.optJSONArray("subscriber_badges") ?: return emptyList()
    // The preallocation is capped, so a huge array does not reserve a huge list.
    val tiers = ArrayList<SubscriberBadgeTier>(minOf(array.length(), MAX_SUBSCRIBER_BADGE_TIERS))
    for (index in 0 until array.length()) {
        if (tiers.size >= MAX_SUBSCRIBER_BADGE_TIERS) break
        val item = array.optJSONObject(index) ?: continue
        // Entries without a months value, or with JSON null there, are skipped.
        if (!item.has("months") || item.isNull("months")) continue
        val months = item.optInt("months", -1)
        if (months < 0) continue
        val image = item.optJSONObject("badge_image")
            ?.let { it.optNullableString("src", MAX_SUBSCRIBER_BADGE_IMAGE_URL) }
            ?.takeIf { it.startsWith("https://") }
            ?: continue
        tiers += SubscriberBadgeTier(months, image)
    }
    // sortedBy is stable, so tiers with equal months keep their array order.
    // resolveSubscriberBadgeImage then picks the later one.
    return tiers.sortedBy { it.months }
}

/** Picks the highest threshold <= [count], or the lowest tier when none qualifies. */
fun resolveSubscriberBadgeImage(count: Int, tiers: List<SubscriberBadgeTier>): String? {
    if (tiers.isEmpty()) return null
    // This relies on tiers sorted ascending by months, as parseSubscriberBadgeTiers returns them.
    // With tiers 0, 3 and 6, a count of 4 picks the 3-month image. With tiers 1 and 3, a count of
    // 0 falls back to the 1-month image.
    return tiers.lastOrNull { it.months <= count }?.imageUrl ?: tiers.first().imageUrl
}

/**
 * Reads one Kick sender's badges: `identity.badges_v2` first, then legacy `badges`, up to [MAX_BADGES].
 */
fun parseKickBadges(
    sender: JSONObject?,
    subscriberBadgeTiers: List<SubscriberBadgeTier> = emptyList(),
): List<ChatBadge> {
    val identity = sender?.optJSONObject("identity") ?: return emptyList()
    val out = ArrayList<ChatBadge>(MAX_BADGES)

    // badges_v2 entries fill the shared MAX_BADGES budget first, and legacy badges only take what
    // is left. Badges found in both lists are not merged.
    identity.optJSONArray("badges_v2")?.let { rich ->
        for (i in 0 until rich.length()) {
            if (out.size >= MAX_BADGES) break
            val badge = rich.optJSONObject(i) ?: continue
            val id = badge.optNullableString("badge_type", MAX_BADGE_LABEL) ?: continue
            val label = badge.optNullableString("name", MAX_BADGE_LABEL) ?: id
            val image = badge.optNullableString("image_url", MAX_BADGE_IMAGE_URL)
                ?.takeIf { it.startsWith("https://") }
            out += ChatBadge(id, label, image)
        }
    }

    identity.optJSONArray("badges")?.let { legacy ->
        for (i in 0 until legacy.length()) {
            if (out.size >= MAX_BADGES) break
            val badge = legacy.optJSONObject(i) ?: continue
            val key = badge.optNullableString("type", MAX_BADGE_LABEL) ?: continue
            val label = badge.optNullableString("text", MAX_BADGE_LABEL) ?: key
            // `count` is the subscriber's cumulative months; the image comes from the channel's tiers.
            val image = if (
                key.equals("subscriber", ignoreCase = true) &&
                badge.has("count") &&
                !badge.isNull("count")
            ) {
                // A negative count yields no image rather than the lowest tier.
                badge.optInt("count", -1)
                    .takeIf { it >= 0 }
                    ?.let { resolveSubscriberBadgeImage(it, subscriberBadgeTiers) }
            } else {
                null
            }
            out += ChatBadge(key, label, image)
        }
    }

    return out
}

// ── Kick event notices ──

fun kickRedemptionText(username: String, rewardTitle: String, userInput: String?): String {
    val base = "$username redeemed $rewardTitle"
    return if (!userInput.isNullOrBlank()) "$base: $userInput" else base
}

fun kickGiftText(username: String, giftName: String, amount: Int, message: String?): String {
    val kicks = when {
        // A zero or negative amount leaves out the Kicks count entirely.
        amount <= 0 -> null
        amount == 1 -> "1 Kick"
        else -> "$amount Kicks"
    }
    val head = if (kicks == null) "$username sent $giftName" else "$username sent $giftName · $kicks"
    return if (!message.isNullOrBlank()) "$head: $message" else head
}

/** "{user} celebrated {N} months subscribed[: msg]" — the count only when it is at least 1. */
fun kickCelebrationText(username: String, months: Int, message: String?): String {
    val head = when {
        months == 1 -> "$username celebrated 1 month subscribed"
        months > 1 -> "$username celebrated $months months subscribed"
        else -> "$username celebrated their subscription"
    }
    return if (!message.isNullOrBlank()) "$head: $message" else head
}

/**
 * Gift-sub notice: bulk gifts show the count, a single gift names the recipient when known, and the
 * gifter's total is appended when positive.
 */
fun kickGiftedSubText(gifter: String, count: Int, recipient: String?, lifetimeTotal: Int): String {
    val head = when {
        // A count of 0 or 1 both use the single-gift wording.
        count > 1 -> "$gifter gifted $count subs"
        recipient.isNullOrBlank() -> "$gifter gifted a sub"
        else -> "$gifter gifted a sub to $recipient"
    }
    return if (lifetimeTotal > 0) "$head · $lifetimeTotal total" else head
}

/** "{user} subscribed[ for {months} months]" — the month suffix only when months > 1. */
fun kickSubText(username: String, months: Int): String = if (months > 1) {
    "$username subscribed for $months months"
} else {
    "$username subscribed"
}

/** "{user} has raided with N viewers[: msg]" — negative viewer counts clamp to 0. */
fun kickRaidText(hoster: String, viewers: Int, optionalMessage: String?): String {
    val safeViewers = if (viewers < 0) 0 else viewers
    val word = if (safeViewers == 1) "viewer" else "viewers"
    val base = "$hoster has raided with $safeViewers $word"
    return if (!optionalMessage.isNullOrBlank()) "$base: $optionalMessage" else base
}

/**
 * A Kick event (redeem / new sub / gift / gifted-sub / raid), shaped as a [ChatEventKind] row.
 * Null for unknown event types or when the acting user is blank.
 *
 * [nowMs] is the event time unless the event carries its own; [idSuffix] keeps repeated events distinct.
 */
fun parseKickEventFrame(
    eventType: String,
    data: JSONObject,
    nowMs: Long,
    idSuffix: Long,
    maxName: Int,
    maxContent: Int,
): ChatMessage? {
    // Sanitized actor name; a blank one drops the event.
    fun identity(raw: String?): String = sanitizeChat(raw.orEmpty(), maxName)

    // Event names are matched exactly. Some carry the `App\Events\` prefix and some do not.
    when (eventType) {
        "App\\Events\\SubscriptionEvent" -> {
            // The `return null` inside `ifBlank` is a non-local return from parseKickEventFrame,
            // so a blank actor drops the whole event. It does not substitute a value.
            val user = identity(data.optString("username")).ifBlank { return null }
            return ChatMessage(
                id = "kick-sub-$idSuffix",
                sender = user,
                content = kickSubText(user, data.optInt("months", 0)),
                time = formatKickTime(nowMs),
                epochMs = nowMs,
                event = ChatEventKind.SUBSCRIPTION,
            )
        }
        "GiftedSubscriptionsEvent" -> {
            val gifter = identity(data.optString("gifter_username")).ifBlank { return null }
            val count = data.optInt("gifted_total", 0)
            val lifetimeTotal = data.optInt("gifter_total", 0)
            // Only the first gifted username is used. optString on a missing index yields "",
            // which becomes null here.
            val recipient = data.optJSONArray("gifted_usernames")
                ?.optString(0)
                ?.let { sanitizeChat(it, maxName) }
                ?.ifBlank { null }
            return ChatMessage(
                id = "kick-giftsub-$idSuffix",
                sender = gifter,
                content = kickGiftedSubText(gifter, count, recipient, lifetimeTotal),
                time = formatKickTime(nowMs),
                epochMs = nowMs,
                event = ChatEventKind.GIFT,
            )
        }
        "RewardRedeemedEvent" -> {
            val user = identity(data.optString("username")).ifBlank { return null }
            return ChatMessage(
                id = "kick-redeem-$idSuffix",
                sender = user,
                content = kickRedemptionText(user, identity(data.optString("reward_title")).ifBlank { "a reward" }, data.optNullableString("user_input", maxContent)),
                time = formatKickTime(nowMs),
                epochMs = nowMs,
                event = ChatEventKind.REDEMPTION,
            )
        }
        "KicksGifted" -> {
            val user = identity(data.optJSONObject("sender")?.optString("username")).ifBlank { return null }
            val gift = data.optJSONObject("gift")
            val giftName = identity(gift?.optString("name")).ifBlank { "Kicks" }
            val amount = gift?.optInt("amount", 0) ?: 0
            val message = data.optNullableString("message", maxContent)
            // Only gift events use their own `created_at`. A missing value, or one without a zone
            // offset (which OffsetDateTime rejects), falls back to nowMs.
            val at = data.optString("created_at").ifBlank { null }.parseKickTimeMs() ?: nowMs
            return ChatMessage(
                id = "kick-gift-$idSuffix",
                sender = user,
                content = kickGiftText(user, giftName, amount, message),
                time = formatKickTime(at),
                epochMs = at,
                event = ChatEventKind.KICKS,
            )
        }
        "App\\Events\\StreamHostEvent" -> {
            val hoster = identity(data.optString("host_username")).ifBlank { return null }
            return ChatMessage(
                id = "kick-raid-$idSuffix",
                sender = hoster,
                content = kickRaidText(hoster, data.optInt("number_viewers", 0), data.optNullableString("optional_message", maxContent)),
                time = formatKickTime(nowMs),
                epochMs = nowMs,
                event = ChatEventKind.RAID,
            )
        }
        else -> return null
    }
}
