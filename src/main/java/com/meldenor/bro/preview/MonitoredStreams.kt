package com.meldenor.bro.preview

/**
 * Pure rules for the monitored-stream list.
 */
object MonitoredStreams {
    /** The list holds at most four monitored streams. */
    const val MAX = 4

    private const val HTTPS_SCHEME = "https"
    private const val SCHEME_SEPARATOR = "://"

    /**
     * Expects the separator to be present; callers check for it first.
     */
    private fun stripScheme(input: String): String = input.substring(input.indexOf(SCHEME_SEPARATOR) + SCHEME_SEPARATOR.length)

    /**
     * Validates [raw] as an `https://` URL, trims whitespace, and returns it with the scheme
     * written as lowercase `https` and the rest verbatim, or null when it is not a valid HTTPS
     * URL. HTTPS-only; HTTP is refused rather than upgraded.
     */
    fun normalizeUrl(raw: String): String? {
        val trimmed = raw.trim()
        if (trimmed.isEmpty()) return null
        val schemeEnd = trimmed.indexOf(SCHEME_SEPARATOR)
        // Rejects a missing separator (-1) and an empty scheme such as "://host".
        if (schemeEnd <= 0) return null
        if (!trimmed.take(schemeEnd).equals(HTTPS_SCHEME, ignoreCase = true)) return null
        val remainder = stripScheme(trimmed)
        // The authority ends at the first '/', '?' or '#', for example "h.io?q#f" gives "h.io".
        val authority = remainder.substringBefore('/').substringBefore('?').substringBefore('#')
        if (authority.isBlank()) return null
        return HTTPS_SCHEME + SCHEME_SEPARATOR + stripScheme(trimmed)
    }

    /** Whether the list can take another stream without exceeding [MAX]. */
    fun canAdd(current: List<MonitoredStream>): Boolean = current.size < MAX

    /** The first [MAX] streams; anything beyond is ignored. */
    fun capped(list: List<MonitoredStream>): List<MonitoredStream> {
        if (list.size <= MAX) return list
        return list.take(MAX)
    }

    /** [current] with the stream identified by [id] removed. */
    fun withRemoved(current: List<MonitoredStream>, id: String): List<MonitoredStream> {
        // Removes every entry with that id; an unknown id leaves the contents unchanged.
        return current.filter { it.id != id }
    }
}
