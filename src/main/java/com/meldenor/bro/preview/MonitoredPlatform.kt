package com.meldenor.bro.preview

/**
 * Constant names are persisted as strings, so renaming one makes stored rows decode as CUSTOM.
 */
enum class MonitoredPlatform {
    KICK,
    TWITCH,
    YOUTUBE,
    RUMBLE,
    CUSTOM;

    companion object {
        /** Unknown/futureproof platform values fall back to [CUSTOM]. */
        fun fromStorage(raw: String?): MonitoredPlatform =
            entries.firstOrNull { it.name == raw } ?: CUSTOM
    }
}
