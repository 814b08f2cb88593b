package com.meldenor.stream.core.chat

import org.json.JSONArray
import org.json.JSONObject

private val WORD = Regex("\\S+")

/** A 7TV or BTTV emote: the word [code] typed in chat and its image [url]. */
data class ThirdPartyEmote(val code: String, val url: String)

/**
 * Image URL for an emote segment. Third-party emote segments carry their image URL as the id;
 * native ids are Twitch's or, on every other platform, Kick's (the only other source of emote ids).
 */
fun emoteUrl(id: String, platform: ChatPlatform): String = when {
    id.startsWith("https://") -> id
    platform == ChatPlatform.TWITCH -> twitchEmoteUrl(id)
    else -> "https://files.kick.com/emotes/$id/fullsize"
}

/** Channel emotes win over global ones sharing a code. */
fun mergeThirdPartyEmotes(
    global: List<ThirdPartyEmote>,
    channel: List<ThirdPartyEmote>,
): Map<String, ThirdPartyEmote> = (global + channel).associateBy { it.code }

fun parseSevenTvGlobalEmotes(body: String): List<ThirdPartyEmote> =
    runCatching { sevenTvEmotes(JSONObject(body).optJSONArray("emotes")) }.getOrDefault(emptyList())

fun parseSevenTvChannelEmotes(body: String): List<ThirdPartyEmote> = runCatching {
    sevenTvEmotes(JSONObject(body).optJSONObject("emote_set")?.optJSONArray("emotes"))
}.getOrDefault(emptyList())

fun parseBttvGlobalEmotes(body: String): List<ThirdPartyEmote> =
    runCatching { bttvEmotes(JSONArray(body)) }.getOrDefault(emptyList())

fun parseBttvChannelEmotes(body: String): List<ThirdPartyEmote> = runCatching {
    val root = JSONObject(body)
    bttvEmotes(root.optJSONArray("channelEmotes")) + bttvEmotes(root.optJSONArray("sharedEmotes"))
}.getOrDefault(emptyList())

private fun sevenTvEmotes(arr: JSONArray?): List<ThirdPartyEmote> =
    emotes(arr, "name") { "https://cdn.7tv.app/emote/$it/2x.webp" }

private fun bttvEmotes(arr: JSONArray?): List<ThirdPartyEmote> =
    emotes(arr, "code") { "https://cdn.betterttv.net/emote/$it/2x" }

/** Entries without an id or a code are skipped. */
private fun emotes(arr: JSONArray?, codeKey: String, url: (String) -> String): List<ThirdPartyEmote> {
    arr ?: return emptyList()
    return (0 until arr.length()).mapNotNull { i ->
        val o = arr.optJSONObject(i) ?: return@mapNotNull null
        val id = o.optString("id").takeIf { it.isNotBlank() } ?: return@mapNotNull null
        val code = o.optString(codeKey).takeIf { it.isNotBlank() } ?: return@mapNotNull null
        ThirdPartyEmote(code, url(id))
    }
}

/** Per-source memo of [withThirdPartyEmotesCached] results, valid while the emote map is the same. */
class ThirdPartyEmoteCache {
    internal var emotes: Map<String, ThirdPartyEmote>? = null
    internal val byMessage = HashMap<ChatMessage, ChatMessage>()
}

/**
 * Turns words of plain text segments that match an emote code into [ChatSegment.Emote]s, up to
 * [MAX_EMOTES_PER_LINE] emotes per message. Dividers and events are left as they are. Results are
 * memoised in [cache], which forgets messages no longer in the list.
 */
fun List<ChatMessage>.withThirdPartyEmotesCached(
    emotes: Map<String, ThirdPartyEmote>,
    cache: ThirdPartyEmoteCache,
): List<ChatMessage> {
    if (cache.emotes !== emotes) {
        cache.emotes = emotes
        cache.byMessage.clear()
    }
    val out = map { m -> cache.byMessage.getOrPut(m) { m.withThirdPartyEmotes(emotes) } }
    cache.byMessage.keys.retainAll(toSet())
    return out
}

private fun ChatMessage.withThirdPartyEmotes(emotes: Map<String, ThirdPartyEmote>): ChatMessage {
    if (isDivider || event != null || emotes.isEmpty()) return this
    var count = segments.count { it is ChatSegment.Emote }
    var changed = false
    val out = ArrayList<ChatSegment>(segments.size)
    for (seg in segments) {
        if (seg !is ChatSegment.Text || seg.fromEmote) {
            out += seg
            continue
        }
        var last = 0
        for (w in WORD.findAll(seg.text)) {
            val emote = emotes[w.value] ?: continue
            if (count >= MAX_EMOTES_PER_LINE) break
            if (w.range.first > last) out += ChatSegment.Text(seg.text.substring(last, w.range.first))
            out += ChatSegment.Emote(emote.url, emote.code)
            last = w.range.last + 1
            count++
            changed = true
        }
        if (last < seg.text.length) out += ChatSegment.Text(seg.text.substring(last))
    }
    return if (changed) copy(segments = out) else this
}
