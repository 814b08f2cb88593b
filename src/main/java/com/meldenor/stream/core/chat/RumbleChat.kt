/*
 * Turns a Rumble livestream JSON payload into chat rows: plain messages, rants and gifted subs,
 * all taken from the first stream whose is_live flag is true. parseRumbleChatWindow is the entry
 * point, and its isLive is three-valued. It is null for blank or unparseable input or when a live
 * stream has no chat object, false when no stream is live, and true otherwise. Each row is parsed
 * inside its own runCatching, so a malformed row is dropped without losing the others. Gift rows
 * are stamped with the poll time, so filterRumbleGifts takes a seen-id set that the caller keeps
 * between calls to drop gifts already reported.
 */
package com.meldenor.stream.core.chat

import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Length cap for sanitized usernames and gift types, and for the created_on part of built ids.
 */
private const val MAX_NAME = 40
private const val MAX_CONTENT = 500
private const val RUMBLE_EMOTE_NAMESPACE_PREFIX = "r+"
/**
 * Group 1 keeps the namespaced name, so ":r+wave:" yields "r+wave".
 */
private val RUMBLE_EMOTE_REGEX = Regex(":(r\\+[A-Za-z0-9_-]+):")

// Upper bound for the seen gift-id set handed to filterRumbleGifts.
const val SEEN_GIFT_IDS_CAP = 1000

private val CLOCK_FMT: DateTimeFormatter = DateTimeFormatter.ofPattern("HH:mm")
/**
 * Matches control characters, bidi and zero-width marks, and Unicode tag characters; sanitize
 * turns each one into a space.
 */
private val CONTROL_CHARS =
    Regex("[\\p{Cntrl}\\u061C\\u180E\\u200B\\u200C\\u200E\\u200F\\u202A-\\u202E\\u2060-\\u2069\\uFEFF\\x{E0000}-\\x{E007F}]")

fun parseRumbleChat(
    json: String?,
    zone: ZoneId = ZoneId.systemDefault(),
    nowMs: Long = System.currentTimeMillis(),
): List<ChatMessage> = parseRumbleChatWindow(json, zone, nowMs).messages

fun parseRumbleChatWindow(
    json: String?,
    zone: ZoneId = ZoneId.systemDefault(),
    nowMs: Long = System.currentTimeMillis(),
): RumbleChatWindow {
    // A null isLive means the live state is unknown, which differs from false.
    if (json.isNullOrBlank()) return RumbleChatWindow(emptyList(), null)
    return runCatching {
        val root = JSONObject(json)
        val stream = firstLiveStream(root) ?: return@runCatching RumbleChatWindow(emptyList(), false)
        // A live stream without a chat object reports null, not true.
        val chat = stream.optJSONObject("chat") ?: return@runCatching RumbleChatWindow(emptyList(), null)
        // Rows are ordered messages, then rants, then gifts; gifts are read from the root object,
        // not from the stream.
        RumbleChatWindow(
            messages = parseMessages(chat.optJSONArray("recent_messages"), zone) +
                parseRants(chat.optJSONArray("recent_rants"), zone) +
                parseGiftedSubs(root.optJSONObject("gifted_subs"), zone, nowMs),
            isLive = true,
        )
    }.getOrDefault(RumbleChatWindow(emptyList(), null))
}

/**
 * Both not live and unknown state give false.
 */
fun rumbleChatIsLive(json: String?): Boolean = parseRumbleChatWindow(json).isLive == true

@Throws(JSONException::class)
fun firstLiveStream(root: JSONObject): JSONObject? {
    // livestreams may be an array or a single object; latest_livestream is consulted only when
    // livestreams is neither.
    val streams =
        when {
            root.optJSONArray("livestreams") != null -> {
                val arr = root.getJSONArray("livestreams")
                (0 until arr.length()).mapNotNull { index -> arr.optJSONObject(index) }
            }
            root.optJSONObject("livestreams") != null -> listOf(root.getJSONObject("livestreams"))
            root.optJSONObject("latest_livestream") != null -> listOf(root.getJSONObject("latest_livestream"))
            else -> emptyList()
        }
    // A stream without an is_live field counts as not live.
    return streams.firstOrNull { it.optBoolean("is_live", false) }
}

private fun parseMessages(arr: JSONArray?, zone: ZoneId): List<ChatMessage> =
    if (arr == null) {
        emptyList()
    } else {
        List(arr.length()) { index -> arr.optJSONObject(index)?.let { obj -> runCatching { parseMessage(obj, zone) }.getOrNull() } }.filterNotNull()
    }

private fun parseMessage(obj: JSONObject, zone: ZoneId): ChatMessage? {
    val content = obj.readString("text")?.sanitize(MAX_CONTENT).orEmpty()
    // Text that is blank after sanitizing yields no message.
    if (content.isEmpty()) return null
    val user = obj.readString("username")?.sanitize(MAX_NAME).orEmpty().ifBlank { "?" }
    val createdOn = obj.readString("created_on")
    val createdMs = parseChannelStartMs(createdOn)
    // If created_on does not parse, epochMs falls back to the current time but time stays null.
    val timestamp = createdMs ?: System.currentTimeMillis()
    // The fallback id is built only from row fields, so the same row seen on repeated polls gets
    // the same id.
    val id = obj.readString("id") ?: "rumble:$user|${createdOn.orEmpty().take(MAX_NAME)}|$content"
    val segments = parseRumbleChatSegments(content)
    return ChatMessage(
        id = id,
        sender = user,
        content = segments.flattenText(),
        colorHex = null,
        time = createdMs?.formatRumbleClock(zone),
        epochMs = timestamp,
        platform = ChatPlatform.RUMBLE,
        segments = segments,
    )
}

/**
 * For example, "hi :r+wave: yo" becomes Text("hi "), emote Text("wave") and Text(" yo") before
 * trimEnds runs.
 */
private fun parseRumbleChatSegments(text: String): List<ChatSegment> {
    val out = mutableListOf<ChatSegment>()
    var lastEnd = 0
    RUMBLE_EMOTE_REGEX.findAll(text).forEach { match ->
        out.addText(text.substring(lastEnd, match.range.first), emote = false)
        out.addText(match.groupValues[1].removePrefix(RUMBLE_EMOTE_NAMESPACE_PREFIX).take(MAX_EMOTE_NAME), emote = true)
        // range.last is inclusive, so the next text starts one past it.
        lastEnd = match.range.last + 1
    }
    out.addText(text.substring(lastEnd), emote = false)
    return trimEnds(out)
}

private fun MutableList<ChatSegment>.addText(text: String, emote: Boolean) {
    // Skipping empty text avoids empty segments between adjacent emotes or at the string edges.
    if (text.isNotEmpty()) add(ChatSegment.Text(text, emote))
}

// Rants are always tagged ChatEventKind.RANT, whatever the amount.
// Text shape: "user ranted $1,800: <message>", with the clock time of created_on.
private fun parseRants(arr: JSONArray?, zone: ZoneId): List<ChatMessage> =
    if (arr == null) {
        emptyList()
    } else {
        List(arr.length()) { index -> arr.optJSONObject(index)?.let { obj -> runCatching { parseRant(obj, zone) }.getOrNull() } }.filterNotNull()
    }

private fun parseRant(obj: JSONObject, zone: ZoneId): ChatMessage? {
    // The amounts must be JSON numbers; a quoted "5" is not a Number and does not count.
    val hasCents = obj.opt("amount_cents") is Number
    val hasDollars = obj.opt("amount_dollars") is Number
    if (!hasCents && !hasDollars) return null

    val user = obj.readString("username")?.sanitize(MAX_NAME).orEmpty().ifBlank { "?" }
    val content = obj.readString("text")?.sanitize(MAX_CONTENT)
    val createdOn = obj.readString("created_on")
    val createdMs = parseChannelStartMs(createdOn)

    // Accept either amount_cents or amount_dollars, each bounded so the cent
    // value fits in an Int.
    val rawCents =
        if (hasCents) {
            // When both fields are present, amount_cents wins.
            obj.optLong("amount_cents", 0L)
        } else {
            // Dollars are clamped to 0..21474836 before multiplying, so 5 gives 500 and the
            // product stays within Int range.
            obj.optLong("amount_dollars", 0L).coerceIn(0L, Int.MAX_VALUE / 100L) * 100L
        }
    // Negative amounts become 0, and a zero amount prints "user ranted" with no figure.
    val cents = rawCents.coerceIn(0L, Int.MAX_VALUE.toLong()).toInt()

    val text = rumbleRantText(user, cents, content).take(MAX_CONTENT)
    // Rants carry no id field here, so the id combines user, created_on, cents and text.
    val id = "rumble-rant:$user|${createdOn.orEmpty().take(MAX_NAME)}|$cents|${content.orEmpty()}"
    return ChatMessage(
        id = id,
        sender = user,
        content = text,
        colorHex = null,
        time = createdMs?.formatRumbleClock(zone),
        epochMs = createdMs,
        platform = ChatPlatform.RUMBLE,
        segments = listOf(ChatSegment.Text(text)),
        event = ChatEventKind.RANT,
    )
}

fun rumbleRantText(username: String, amountCents: Int, text: String?): String {
    val head =
        if (amountCents > 0) {
            "$username ranted ${formatCentsAsDollars(amountCents)}"
        } else {
            "$username ranted"
        }
    // For example, ("ann", 180000, "hi") gives "ann ranted $1,800: hi"; blank text leaves just the
    // head.
    return if (text.isNullOrBlank()) head else "$head: $text"
}

private fun formatCentsAsDollars(cents: Int): String {
    // For example, 123456 cents splits into whole 1234 and frac 56, giving "$1,234.56"; 5 cents
    // gives "$0.05" through the padStart.
    val whole = cents / 100
    val frac = cents % 100
    // Locale.US fixes comma grouping whatever the device locale.
    val wholeFormatted = String.format(Locale.US, "%,d", whole)
    return if (frac == 0) "$$wholeFormatted" else "$$wholeFormatted.${frac.toString().padStart(2, '0')}"
}

// Gift rows carry no id of their own, so the id is built from the row's content;
// the row is stamped with the poll time.
private fun parseGiftedSubs(giftedSubs: JSONObject?, zone: ZoneId, nowMs: Long): List<ChatMessage> {
    val arr = giftedSubs?.optJSONArray("recent_gifted_subs") ?: return emptyList()
    return List(arr.length()) { index ->
        arr.optJSONObject(index)?.let { obj -> runCatching { parseGiftedSub(obj, zone, nowMs) }.getOrNull() }
    }.filterNotNull()
}

private fun parseGiftedSub(obj: JSONObject, zone: ZoneId, nowMs: Long): ChatMessage? {
    // A missing or blank purchaser drops the row.
    val purchasedBy = obj.readString("purchased_by")?.sanitize(MAX_NAME)?.takeIf { it.isNotBlank() } ?: return null
    // A non-numeric total_gifts drops the row, while 0 or a negative count is kept and clamped to
    // 0.
    if (obj.opt("total_gifts") !is Number) return null
    val totalGifts = obj.optLong("total_gifts", 0L).coerceIn(0L, Int.MAX_VALUE.toLong()).toInt()
    val giftType = obj.readString("gift_type")?.sanitize(MAX_NAME).orEmpty()
    // A missing or negative video_id becomes 0.
    val videoId = obj.optLong("video_id", 0L).coerceAtLeast(0L)
    val text = rumbleGiftedSubText(purchasedBy, totalGifts)
    return ChatMessage(
        id = "rumble-gift:$purchasedBy|$totalGifts|$giftType|$videoId",
        sender = purchasedBy,
        content = text,
        colorHex = null,
        time = nowMs.formatRumbleClock(zone),
        epochMs = nowMs,
        platform = ChatPlatform.RUMBLE,
        segments = listOf(ChatSegment.Text(text)),
        event = ChatEventKind.GIFT,
    )
}

// A count other than 1 or more degrades to the plain "gifted subs" phrasing.
fun rumbleGiftedSubText(purchasedBy: String, totalGifts: Int): String =
    when {
        totalGifts > 1 -> "$purchasedBy gifted $totalGifts subs"
        totalGifts == 1 -> "$purchasedBy gifted a sub"
        else -> "$purchasedBy gifted subs"
    }

// Drops gift rows whose id was already seen, and every gift row on the first live
// observation (their ids are still recorded). Non-gift rows pass through. When the
// set grows past [cap], its oldest entry is evicted.
fun filterRumbleGifts(
    raw: List<ChatMessage>,
    seenGiftIds: LinkedHashSet<String>,
    isFirstLiveObservation: Boolean,
    cap: Int,
): List<ChatMessage> {
    val out = ArrayList<ChatMessage>(raw.size)
    for (msg in raw) {
        if (msg.event == ChatEventKind.GIFT) {
            // add returns false when the id is already present, which marks a repeat.
            val firstSeen = seenGiftIds.add(msg.id)
            // Insertion order makes the first entry the oldest, and since at most one id is added
            // per step, one removal brings the size back to cap.
            if (seenGiftIds.size > cap) {
                val it = seenGiftIds.iterator()
                it.next()
                it.remove()
            }
            // On the first live observation, the backlog of gifts is recorded but not shown, so
            // only gifts arriving later are emitted.
            if (!firstSeen || isFirstLiveObservation) continue
        }
        out.add(msg)
    }
    return out
}

private fun Long.formatRumbleClock(zone: ZoneId): String = Instant.ofEpochMilli(this).atZone(zone).format(CLOCK_FMT)

/**
 * Replacing with a space keeps words apart; trimming happens before take, so max counts visible
 * characters.
 */
private fun String.sanitize(max: Int): String = replace(CONTROL_CHARS, " ").trim().take(max)

private fun JSONObject.readString(key: String): String? {
    // Checked first so a JSON null is not read as the text "null".
    if (!has(key) || isNull(key)) return null
    // Blank values give null, and optString turns non-string values such as numbers into text.
    return optString(key, "").takeIf { it.isNotBlank() }
}
