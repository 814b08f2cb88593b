package com.meldenor.stream.core.websource

import org.json.JSONArray
import org.json.JSONObject

/**
 * Encodes web sources as a JSON array of objects; decoding is lenient and skips broken entries.
 */
object WebSourceCodec {

    /** Maximum number of stored sources; upsertInto refuses a new source beyond it. */
    private const val MAX_SOURCES: Int = 12

    fun encode(sources: List<WebSource>): String {
        val root = JSONArray()
        for (s in sources) {
            root.put(
                JSONObject()
                    .put("id", s.id)
                    .put("name", s.name)
                    .put("url", s.url)
                    .put("enabled", s.enabled)
                    .put("mode", s.mode.name)
            )
        }
        return root.toString()
    }

    fun parse(json: String): List<WebSource> {
        val arr = runCatching { JSONArray(json) }.getOrNull() ?: return emptyList()
        val out = ArrayList<WebSource>()
        for (i in 0 until arr.length()) {
            val o = arr.optJSONObject(i) ?: continue
            val id = o.optString("id").takeIf { it.isNotBlank() } ?: continue
            val url = o.optString("url").takeIf { it.isNotBlank() } ?: continue
            // An unknown mode drops the entry.
            val mode = WebSourceMode.entries.firstOrNull { it.name == o.optString("mode") } ?: continue
            out += WebSource(id, o.optString("name"), url, o.optBoolean("enabled", true), mode)
        }
        return out
    }

    /**
     * Replaces the source with the same id in place or appends it; null when the URL is not allowed
     * or a new source would exceed the cap.
     */
    fun upsertInto(sources: List<WebSource>, source: WebSource): List<WebSource>? {
        if (!isAllowedWebSourceUrl(source.url)) return null
        if (sources.any { it.id == source.id }) return sources.map { if (it.id == source.id) source else it }
        if (sources.size >= MAX_SOURCES) return null
        return sources + source
    }
}
