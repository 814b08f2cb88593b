/*
 * Turns raw YouTube Data API JSON into chat pages, error reasons and video info, and pulls video
 * ids out of pasted links. parseYouTubeChat reads the page-level fields and hands the items array
 * to parseItems, which calls parseItem for each entry. parseItem picks display text and an event
 * kind by the snippet type, using the yt*Text builders, and cleans names and text through
 * sanitize. All string fields are read through readString, so absent, JSON-null and blank values
 * all become null. Failures are caught at each level: a bad item drops only itself, while an
 * unparsable page yields EMPTY_PAGE.
 */
package com.meldenor.stream.core.chat

import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import org.json.JSONArray
import org.json.JSONObject

/**
 * YouTube Live chat parsing (no Android/Compose/network deps; fully testable).
 *
 * [parseYouTubeChat]/[youTubeChatErrorReason] are safe on any input.
 */

private val EMPTY_PAGE = YouTubeChatPage(emptyList(), null, null)

/**
 * Matches control characters, bidi marks and overrides, zero-width characters, the byte-order mark
 * and tag characters; sanitize turns each into a space.
 */
private val CONTROL_CHARS = Regex("[\\p{Cntrl}\\u061C\\u180E\\u200B\\u200C\\u200E\\u200F\\u202A-\\u202E\\u2060-\\u2069\\uFEFF\\x{E0000}-\\x{E007F}]")
/**
 * Length caps are applied by sanitize after trimming, so a message keeps at most 500 visible
 * characters and a name or tier at most 40.
 */
private const val MAX_CONTENT = 500
private const val MAX_NAME = 40
private val VIDEO_ID = Regex("^[A-Za-z0-9_-]{11}$")
private val CLOCK_FMT = DateTimeFormatter.ofPattern("HH:mm")

/**
 * Null, blank or malformed JSON all give EMPTY_PAGE; a missing, zero or negative
 * pollingIntervalMillis becomes null; zone only affects the HH:mm time text of each message.
 */
fun parseYouTubeChat(json: String?, zone: ZoneId = ZoneId.systemDefault()): YouTubeChatPage =
    runCatching {
        // runCatching is inline, so this return leaves parseYouTubeChat directly with EMPTY_PAGE.
        if (json.isNullOrBlank()) return EMPTY_PAGE
        val root = JSONObject(json)
        YouTubeChatPage(
            messages = parseItems(root.optJSONArray("items"), zone),
            nextPageToken = root.readString("nextPageToken"),
            pollingIntervalMillis = root.optLong("pollingIntervalMillis", 0L).takeIf { it > 0 },
            offlineAt = root.readString("offlineAt"),
        )
    }.getOrDefault(EMPTY_PAGE)

/** The API error's machine reason (e.g. `quotaExceeded`, `dailyLimitExceeded`) or status. */
fun youTubeChatErrorReason(json: String?): String? = runCatching {
    // Returns null when there is no input or no "error" object; invalid JSON throws here and
    // becomes null through getOrNull.
    val error = json?.takeIf { it.isNotBlank() }?.let { JSONObject(it).optJSONObject("error") }
        ?: return null
    // The first entry's reason in errors wins; the top-level status is used only when that is
    // absent or blank.
    error.optJSONArray("errors")?.optJSONObject(0)?.readString("reason")
        ?: error.readString("status")
}.getOrNull()

/**
 * A null reason counts as TRANSIENT; otherwise a case-insensitive substring test sends e.g.
 * "quotaExceeded", "rateLimitExceeded" and "dailyLimitExceeded" to QUOTA and anything else, such
 * as "forbidden", to OTHER_ERROR.
 */
fun youTubeBackoffClass(reason: String?): YouTubeBackoffClass = when {
    reason == null -> YouTubeBackoffClass.TRANSIENT
    reason.contains("quota", ignoreCase = true) ||
            reason.contains("rateLimit", ignoreCase = true) ||
            reason.contains("dailyLimit", ignoreCase = true) -> YouTubeBackoffClass.QUOTA
    else -> YouTubeBackoffClass.OTHER_ERROR
}

/**
 * The 11-char id from a watch URL, live URL, shorts URL, youtu.be link, embed link, or a bare
 * id. null if unrecognizable.
 */
fun extractYouTubeVideoId(input: String?): String? {
    val raw = input?.trim().orEmpty()
    if (raw.isEmpty()) return null
    if (VIDEO_ID.matches(raw)) return raw
    Regex("[?&]v=([A-Za-z0-9_-]{11})").find(raw)?.let { return it.groupValues[1] }
    Regex("(?:youtu\\.be/|/live/|/embed/|/shorts/|/v/)([A-Za-z0-9_-]{11})").find(raw)
        ?.let { return it.groupValues[1] }
    return null
}

/**
 * Only the first item is read; missing objects leave their id null, and any failure gives both ids
 * null.
 */
fun parseYouTubeVideoInfo(json: String?): YouTubeVideoInfo = runCatching {
    if (json.isNullOrBlank()) return@runCatching YouTubeVideoInfo(null, null)
    val item = JSONObject(json).optJSONArray("items")?.optJSONObject(0)
    YouTubeVideoInfo(
        activeLiveChatId = item?.optJSONObject("liveStreamingDetails")?.readString("activeLiveChatId"),
        channelId = item?.optJSONObject("snippet")?.readString("channelId"),
    )
}.getOrDefault(YouTubeVideoInfo(null, null))

private fun parseItems(arr: JSONArray?, zone: ZoneId): List<ChatMessage> {
    arr ?: return emptyList()
    val out = ArrayList<ChatMessage>(arr.length())
    for (i in 0 until arr.length()) {
        val item = arr.optJSONObject(i) ?: continue
        // Each item is parsed under its own runCatching, so one broken entry is dropped while the
        // rest are kept; non-object entries are skipped earlier.
        runCatching { parseItem(item, zone) }.getOrNull()?.let(out::add)
    }
    return out
}

private fun parseItem(obj: JSONObject, zone: ZoneId): ChatMessage? {
    val snippet = obj.optJSONObject("snippet") ?: return null
    val author = obj.optJSONObject("authorDetails")
    // A missing name, or one that is blank after sanitizing, shows as "?".
    val user = author?.readString("displayName")?.let { sanitize(it, MAX_NAME) }.orEmpty().ifBlank { "?" }
    val publishedMs = parseChannelStartMs(snippet.readString("publishedAt"))
    // When no publish time is obtained, epochMs falls back to the current clock, but the displayed
    // time stays null.
    val timeMs = publishedMs ?: System.currentTimeMillis()

    val (displayed, kind) = when (snippet.readString("type")) {
        "textMessageEvent" -> sanitize(
            snippet.readString("displayMessage").orEmpty(), MAX_CONTENT) to null
        // superStickerEvent has its own details object and no userComment; both map to SUPERCHAT.
        "superChatEvent" -> {
            val details = snippet.optJSONObject("superChatDetails")
            val amount = details?.readString("amountDisplayString")
            val comment = details?.readString("userComment")?.let { sanitize(it, MAX_CONTENT) }
            ytSuperChatText(user, amount, comment, isSticker = false) to ChatEventKind.SUPERCHAT
        }
        "superStickerEvent" -> {
            val details = snippet.optJSONObject("superStickerDetails")
            ytSuperChatText(user, details?.readString("amountDisplayString"),
                null, isSticker = true) to ChatEventKind.SUPERCHAT
        }
        "newSponsorEvent" -> {
            val details = snippet.optJSONObject("newSponsorDetails")
            val level = details?.readString("memberLevelName")?.let { sanitize(it, MAX_NAME) }
            ytMembershipText(user, level) to ChatEventKind.SUBSCRIPTION
        }
        "membershipGiftingEvent" -> {
            val details = snippet.optJSONObject("membershipGiftingDetails")
            val count = details?.optInt("giftMembershipsCount", 0) ?: 0
            val level = details?.readString("giftMembershipsLevelName")?.let { sanitize(it, MAX_NAME) }
            ytGiftMembershipText(user, count, level) to ChatEventKind.GIFT
        }
        else -> return null // other event types are skipped without throwing
    }
    // Only text messages can end up empty, e.g. a displayMessage made only of control characters;
    // the event texts always contain the user name.
    if (displayed.isEmpty()) return null
    // fallback key when the item has no id; a missing publish time contributes 0
    val key = obj.readString("id") ?: "youtube:$user|${displayed.take(40)}|${publishedMs ?: 0L}"
    return ChatMessage(
        id = key,
        sender = user,
        content = displayed,
        colorHex = null,
        time = publishedMs?.formatYtClock(zone),
        epochMs = timeMs,
        platform = ChatPlatform.YOUTUBE,
        segments = listOf(ChatSegment.Text(displayed)),
        event = kind,
    )
}

private fun ytMembershipText(user: String, level: String?): String =
    if (level.isNullOrBlank()) "$user became a member" else "$user became a $level member"

private fun ytGiftMembershipText(user: String, count: Int, level: String?): String {
    // A count of 0 or a missing count is shown as 1; count 3 with level "Gold" gives "<user>
    // gifted 3 Gold memberships".
    val n = count.takeIf { it > 0 } ?: 1
    val tier = if (level.isNullOrBlank()) "membership" else "$level membership"
    return "$user gifted $n ${if (n == 1) tier else "${tier}s"}"
}

/**
 * Amount "$5.00" with comment "hi" gives "<user> Super Chatted $5.00: hi"; stickers never carry a
 * comment.
 */
private fun ytSuperChatText(user: String, amount: String?, comment: String?, isSticker: Boolean): String {
    val paid = amount?.takeIf { it.isNotBlank() }
    if (isSticker) return if (paid != null) "$user sent a $paid Super Sticker" else "$user sent a Super Sticker"
    val head = "$user Super Chatted ${paid ?: "an unknown amount"}"
    return if (comment.isNullOrBlank()) head else "$head: $comment"
}

private fun Long.formatYtClock(zone: ZoneId): String =
    Instant.ofEpochMilli(this).atZone(zone).format(CLOCK_FMT)

/**
 * Characters are replaced with a space rather than removed, so words they separated stay apart;
 * trimming comes before the cap.
 */
private fun sanitize(text: String, max: Int): String =
    CONTROL_CHARS.replace(text, " ").trim().take(max)

/**
 * A key that is present with a JSON null or a blank string reads as null, the same as a missing
 * key.
 */
private fun JSONObject.readString(key: String): String? =
    if (!has(key) || isNull(key)) null else optString(key, "").ifBlank { null }
