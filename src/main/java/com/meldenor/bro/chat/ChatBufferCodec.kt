/*
 * Serializes per-source chat message lists to a JSON array string and rebuilds them, keeping at
 * most the newest 240 messages per source in both directions. encode walks each source, then each
 * message, and hands segments and badges to helper encoders; nullable fields are written as JSON
 * null. decode parses leniently: it skips malformed entries, messages without an id, unknown
 * segment types and badges without a type, and any parse failure yields an empty map. Source order
 * survives the round trip because decode fills a LinkedHashMap in array order.
 */
package com.meldenor.bro.chat

import com.meldenor.stream.core.chat.ChatBadge
import com.meldenor.stream.core.chat.ChatEventKind
import com.meldenor.stream.core.chat.ChatMessage
import com.meldenor.stream.core.chat.ChatPlatform
import com.meldenor.stream.core.chat.ChatSegment
import org.json.JSONArray
import org.json.JSONObject

object ChatBufferCodec {

    /** Maximum number of messages kept per source when encoding and decoding. */
    private const val MAX_PER_SOURCE: Int = 240

    fun encode(bySource: Map<String, List<ChatMessage>>): String {
        val root = JSONArray()
        for ((sourceKey, raw) in bySource) {
            // takeLast keeps the tail, so with oldest-first lists, 300 messages keep indices 60 to
            // 299.
            val capped = raw.takeLast(MAX_PER_SOURCE)
            val messages = JSONArray()
            for (m in capped) {
                val segments = encodeSegments(m.segments)
                val badges = encodeBadges(m.badges)
                val msgObj = JSONObject()
                    .put("id", m.id)
                    .put("sender", m.sender)
                    .put("content", m.content)
                    .put("colorHex", m.colorHex ?: JSONObject.NULL)
                    .put("time", m.time ?: JSONObject.NULL)
                    .put("epochMs", m.epochMs ?: JSONObject.NULL)
                    .put("platform", m.platform.name)
                    .put("isDivider", m.isDivider)
                    .put("event", m.event?.name ?: JSONObject.NULL)
                    .put("segments", segments)
                    .put("badges", badges)
                messages.put(msgObj)
            }
            root.put(
                JSONObject()
                    .put("sourceKey", sourceKey)
                    .put("messages", messages)
            )
        }
        return root.toString()
    }

    fun decode(json: String?): Map<String, List<ChatMessage>> {
        // Null, empty or whitespace-only input returns an empty map without parsing.
        if (json.isNullOrBlank()) return emptyMap()
        // Any exception while parsing discards everything already decoded and returns an empty
        // map.
        return runCatching {
            val arr = JSONArray(json)
            val out = LinkedHashMap<String, List<ChatMessage>>()
            for (i in 0 until arr.length()) {
                val entry = arr.optJSONObject(i) ?: continue
                // Entries with a missing or empty sourceKey are dropped; if two entries share a
                // key, the later one replaces the earlier.
                val key = entry.optString("sourceKey").takeIf { it.isNotEmpty() } ?: continue
                val msgsArr = entry.optJSONArray("messages") ?: continue
                val list = decodeMessages(msgsArr)
                // A source whose messages all fail to decode is left out of the result entirely.
                if (list.isNotEmpty()) out[key] = list
            }
            out
        }.getOrElse { emptyMap() }
    }

    private fun decodeMessages(arr: JSONArray): List<ChatMessage> {
        val result = ArrayList<ChatMessage>(arr.length())
        for (j in 0 until arr.length()) {
            val mo = arr.optJSONObject(j) ?: continue
            val id = mo.optString("id").takeIf { it.isNotEmpty() } ?: continue
            val content = mo.optString("content")
            // A missing or unrecognised platform name falls back to KICK instead of dropping the
            // message.
            val platform = runCatching {
                ChatPlatform.valueOf(mo.optString("platform"))
            }.getOrDefault(ChatPlatform.KICK)
            // An unrecognised event name becomes null rather than failing the whole message.
            val event = mo.readNullableString("event")
                ?.let { runCatching { ChatEventKind.valueOf(it) }.getOrNull() }
            result.add(
                ChatMessage(
                    id = id,
                    sender = mo.optString("sender"),
                    content = content,
                    colorHex = mo.readNullableString("colorHex"),
                    time = mo.readNullableString("time"),
                    epochMs = if (mo.isNull("epochMs") || !mo.has("epochMs")) null else mo.optLong("epochMs"),
                    platform = platform,
                    isDivider = mo.optBoolean("isDivider", false),
                    segments = decodeSegments(mo.optJSONArray("segments"), content),
                    badges = decodeBadges(mo.optJSONArray("badges")),
                    event = event
                )
            )
        }
        // The cap is applied again because stored JSON may hold more than 240 messages for a
        // source.
        return result.takeLast(MAX_PER_SOURCE)
    }

    private fun encodeSegments(segments: List<ChatSegment>): JSONArray {
        val arr = JSONArray()
        for (seg in segments) {
            val o = when (seg) {
                is ChatSegment.Text -> JSONObject()
                    .put("type", "text")
                    .put("text", seg.text)
                    .put("fromEmote", seg.fromEmote)
                is ChatSegment.Emote -> JSONObject()
                    .put("type", "emote")
                    .put("id", seg.id)
                    .put("name", seg.name)
            }
            arr.put(o)
        }
        return arr
    }

    private fun encodeBadges(badges: List<ChatBadge>): JSONArray {
        val arr = JSONArray()
        for (b in badges) {
            arr.put(
                JSONObject()
                    .put("type", b.type)
                    .put("label", b.label)
                    .put("imageUrl", b.imageUrl ?: JSONObject.NULL)
            )
        }
        return arr
    }

    private fun decodeSegments(arr: JSONArray?, fallbackContent: String): List<ChatSegment> {
        // A missing segments array yields a single Text segment holding the message content.
        if (arr == null) return listOf(ChatSegment.Text(fallbackContent))
        val out = ArrayList<ChatSegment>(arr.length())
        for (k in 0 until arr.length()) {
            val o = arr.optJSONObject(k) ?: continue
            when (o.optString("type")) {
                "text" -> out.add(
                    ChatSegment.Text(
                        text = o.optString("text"),
                        fromEmote = o.optBoolean("fromEmote", false)
                    )
                )
                "emote" -> {
                    // Emote segments without an id are skipped, since an emote cannot be shown
                    // without one.
                    val id = o.optString("id").takeIf { it.isNotEmpty() } ?: continue
                    out.add(ChatSegment.Emote(id, o.optString("name")))
                }
            }
        }
        // If no segment decoded, content is used as the fallback, so every decoded message carries
        // at least one segment.
        return out.ifEmpty { listOf(ChatSegment.Text(fallbackContent)) }
    }

    private fun decodeBadges(arr: JSONArray?): List<ChatBadge> {
        if (arr == null) return emptyList()
        val out = ArrayList<ChatBadge>(arr.length())
        for (k in 0 until arr.length()) {
            val o = arr.optJSONObject(k) ?: continue
            val type = o.optString("type").takeIf { it.isNotEmpty() } ?: continue
            out.add(
                ChatBadge(
                    type = type,
                    label = o.optString("label"),
                    imageUrl = o.readNullableString("imageUrl")
                )
            )
        }
        return out
    }

    private fun JSONObject.readNullableString(name: String): String? {
        if (!has(name) || isNull(name)) return null
        // Blank strings read back as null, so "" and "   " both decode to null.
        return optString(name, "").takeIf { it.isNotBlank() }
    }
}
